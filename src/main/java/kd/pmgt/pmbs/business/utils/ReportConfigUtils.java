package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 上报组织层级设置 (pmbs_reportconfig: org, projectkind, formid, reportorg). */
public final class ReportConfigUtils {

    private ReportConfigUtils() {
    }

    /**
     * The report org set for an org and project kind on a form. A setting without project kind or form
     * applies to all kinds or forms; the most specific setting wins. Null when none is set.
     */
    public static DynamicObject gainReportorg(String kindId, String orgId, String formId) {
        if (orgId == null || orgId.isEmpty()) {
            return null;
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("pmbs_reportconfig", "org,projectkind,formid,reportorg",
                new QFilter[] {new QFilter("org", "=", Long.parseLong(orgId))});
        DynamicObject best = null;
        int bestScore = -1;
        for (DynamicObject config : configs) {
            DynamicObject kind = config.getDynamicObject("projectkind");
            String form = config.getString("formid");
            boolean kindMatch = kind != null && String.valueOf(kind.getPkValue()).equals(kindId);
            boolean formMatch = form != null && form.equals(formId);
            if (config.getDynamicObject("reportorg") == null || (kind != null && !kindMatch)
                    || (form != null && !form.isEmpty() && !formMatch)) {
                continue;
            }
            int score = (kindMatch ? 2 : 0) + (formMatch ? 1 : 0);
            if (score > bestScore) {
                best = config.getDynamicObject("reportorg");
                bestScore = score;
            }
        }
        return best;
    }
}
