package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Form metadata read from the entity metadata. */
public final class MetadataUtil {

    private MetadataUtil() {
    }

    /** The extra controls of a form: an AttachmentPanelAp for each attachment panel, a ControlAp for the others. */
    public static List<ControlAp<?>> getFormMetadata(String formId) {
        List<ControlAp<?>> controls = new ArrayList<>();
        for (Map.Entry<String, String> control : EntityMetadataCache.getDataEntityType(toFormId(formId)).getControls().entrySet()) {
            ControlAp<?> ap;
            if ("attachmentpanel".equals(control.getValue())) {
                ap = new AttachmentPanelAp();
            } else {
                ap = new ControlAp<>();
            }
            ap.setKey(control.getKey());
            controls.add(ap);
        }
        return controls;
    }

    /**
     * The form id of a business object reference: form ids are kept as they are; a numeric id (the store's
     * key of a bos_entityobject record) gives that record's number.
     */
    public static String toFormId(String formIdOrObjectId) {
        if (formIdOrObjectId == null || !formIdOrObjectId.matches("\\d+")) {
            return formIdOrObjectId;
        }
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", "id,number",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(formIdOrObjectId))});
        return objects.length == 0 ? formIdOrObjectId : objects[0].getString("number");
    }
}
