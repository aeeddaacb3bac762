// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/** What a form is opened with: form id, status, custom params, open style and close call-back. */
public class FormShowParameter {
    private String formId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /**
     * Builds a parameter from a map: "formId", "pkId" (gives a BillShowParameter), "status"
     * (OperationStatus or its name), "customParams" (a map); any other key becomes a custom param.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = map.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        map.forEach((k, v) -> {
            switch (k) {
                case "formId" -> p.setFormId((String) v);
                case "pkId" -> ((BillShowParameter) p).setPkId(v);
                case "status" -> p.setStatus(v instanceof OperationStatus s ? s : OperationStatus.valueOf(v.toString()));
                case "customParams" -> ((Map<?, ?>) v).forEach((ck, cv) -> p.setCustomParam(String.valueOf(ck), cv));
                default -> p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Replaces the custom params. */
    public void setCustomParams(Map<String, Object> params) {
        Map<String, Object> copy = new LinkedHashMap<>(params);
        customParams.clear();
        customParams.putAll(copy);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(formId).append(" status=").append(status);
        if (openStyle.getShowType() != null) {
            sb.append(" show=").append(openStyle.getShowType());
        }
        if (!customParams.isEmpty()) {
            sb.append(" params=").append(customParams);
        }
        if (closeCallBack != null) {
            sb.append(" callback=").append(closeCallBack.getActionId());
        }
        return sb.toString();
    }
}
