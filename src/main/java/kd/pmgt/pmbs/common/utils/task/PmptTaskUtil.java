package kd.pmgt.pmbs.common.utils.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/** Task reports of project plans. */
public final class PmptTaskUtil {

    private PmptTaskUtil() {
    }

    /**
     * A new, submitted (not yet saved) task report (pmpt_taskreport) of a task: its project, percent,
     * actual end time and completion status, reported now.
     */
    public static DynamicObject createNewTaskReportByTask(DynamicObject task) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("pmpt_taskreport");
        long id = ORM.create().genLongId("pmpt_taskreport");
        Date now = new Date();
        Object percent = task.get("percent");
        report.set("id", id);
        report.set("billno", "TR-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + "-" + Math.abs(id % 10000));
        report.set("billstatus", StatusEnum.UNCHECK.getValue());
        report.set("task", task);
        report.set("project", task.get("project"));
        report.set("percent", percent == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(percent)));
        report.set("realendtime", task.getDate("realendtime"));
        report.set("completionstatus", task.getString("completionstatus"));
        report.set("reportdate", now);
        return report;
    }
}
