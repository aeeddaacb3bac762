// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.entity;

/** Multi-language text: one value per locale id ("zh_CN", "zh_TW", "en"). */
public interface ILocaleString {
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_zh_TW();

    String getLocaleValue_en();
}
