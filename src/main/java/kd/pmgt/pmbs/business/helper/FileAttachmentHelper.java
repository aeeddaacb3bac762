package kd.pmgt.pmbs.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.utils.MetadataUtil;

/**
 * Files of attachment panels: a bos_attachment record per file, owned by a bill through fbilltype (form id),
 * finterid (bill id as text) and fattachmentpanel (panel key). Form ids may be given as bos_entityobject ids.
 */
public final class FileAttachmentHelper {

    private static final String ENTITY = "bos_attachment";

    private FileAttachmentHelper() {
    }

    /** Copies the files of panel A of bill A to panel B of bill B; returns the number of files copied. */
    public static int copyFileFromAToB(String formIdA, Object pkA, String panelA, String formIdB, Object pkB, String panelB) {
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY,
                "fbilltype,finterid,fattachmentpanel,fattachmentname,fattachmentsize,url",
                new QFilter[] {new QFilter("fbilltype", "=", MetadataUtil.toFormId(formIdA)), new QFilter("finterid", "=", String.valueOf(pkA)),
                        new QFilter("fattachmentpanel", "=", panelA)});
        DynamicObject[] copies = new DynamicObject[files.length];
        for (int i = 0; i < files.length; i++) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            copy.set("id", ORM.create().genLongId(ENTITY));
            copy.set("fbilltype", MetadataUtil.toFormId(formIdB));
            copy.set("finterid", String.valueOf(pkB));
            copy.set("fattachmentpanel", panelB);
            copy.set("fattachmentname", files[i].getString("fattachmentname"));
            copy.set("fattachmentsize", files[i].getLong("fattachmentsize"));
            copy.set("url", files[i].getString("url"));
            copy.set("fcreatetime", new Date());
            copies[i] = copy;
        }
        SaveServiceHelper.save(copies);
        return copies.length;
    }
}
