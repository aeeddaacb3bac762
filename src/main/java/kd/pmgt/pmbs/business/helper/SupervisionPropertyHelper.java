package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PlanEnum;

/**
 * Filters of the bills that finish a supervision work item: the key-property conditions of the work item
 * (pmbs_keypropconfig: formid, entryentity rows propkey / compare / propvalue / logic) and the special
 * condition of some bill types (only the valid budget, the executive initialization, ...).
 */
public final class SupervisionPropertyHelper {

    /** Bill type -> {field, value}: the records of that type that count. */
    private static final Map<String, Object[]> SPECIAL = Map.of(
            "pmas_budget", new Object[] {"isvalid", Boolean.TRUE},
            "pmas_outbudget", new Object[] {"isvalid", Boolean.TRUE},
            "pmas_inbudget", new Object[] {"isvalid", Boolean.TRUE},
            "pmfs_projectinitialize", new Object[] {"executiveversion", Boolean.TRUE},
            "pmfs_newreportbill", new Object[] {"isnew", Boolean.TRUE},
            "pmpt_specialplan", new Object[] {"planstatus", PlanEnum.PUBLISHED.getValue()});

    private SupervisionPropertyHelper() {
    }

    /** The special condition of a bill type, or null when it has none. */
    public static QFilter getSpecialBillFilter(String formBillId) {
        Object[] special = SPECIAL.get(formBillId);
        if (special == null || EntityMetadataCache.getDataEntityType(formBillId).getProperty((String) special[0]) == null) {
            return null;
        }
        return new QFilter((String) special[0], "=", special[1]);
    }

    /** The conditions of a key-property setting joined by their and/or; null when the setting has none. */
    public static QFilter spv2QFilter(long keyPropConfigId) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("pmbs_keypropconfig", "formid,entryentity",
                new QFilter[] {new QFilter("id", "=", keyPropConfigId)});
        if (configs.length == 0) {
            return null;
        }
        String formId = configs[0].getString("formid");
        MainEntityType type = formId == null || formId.isEmpty() ? null : EntityMetadataCache.getDataEntityType(formId);
        QFilter result = null;
        for (DynamicObject row : configs[0].getDynamicObjectCollection("entryentity")) {
            String key = row.getString("propkey");
            if (key == null || key.isEmpty()) {
                continue;
            }
            String cp = row.getString("compare") == null || row.getString("compare").isEmpty() ? "=" : row.getString("compare");
            DynamicProperty prop = type == null ? null : type.getProperty(key);
            Object value;
            if (cp.endsWith("in")) {
                List<Object> values = new ArrayList<>();
                for (String part : String.valueOf(row.getString("propvalue")).split(",")) {
                    values.add(convert(prop, part.trim()));
                }
                value = values;
            } else {
                value = convert(prop, row.getString("propvalue"));
            }
            QFilter filter = new QFilter(key, cp, value);
            if (result == null) {
                result = filter;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                result = result.or(filter);
            } else {
                result = result.and(filter);
            }
        }
        return result;
    }

    private static Object convert(DynamicProperty prop, String text) {
        if (prop == null || text == null || text.isEmpty()) {
            return text;
        }
        switch (prop.getKind()) {
            case "boolean":
                return Boolean.valueOf(text) || "1".equals(text);
            case "integer":
            case "long":
            case "basedata":
                return Long.valueOf(text);
            case "decimal":
                return new BigDecimal(text);
            default:
                return text;
        }
    }
}
