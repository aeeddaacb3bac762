/*
 * Runs as a scheduled task that refreshes audited supervision performance records
 * (pmfs_supervisperform) from the business bills linked to each work-item entry. For each record
 * whose project is not closed for scanning, the code queries each entry's configured bill type for
 * that project's bills. It compares their ids with the ids stored in relatebizbillids, then
 * creates, refreshes or unaudits completion records (pmfs_supervisionfinish) to match.
 * updateWorkItemField then derives the entry's actual end time and warning light from those
 * completion records and bills, and may close the linked task with a task report. Completion
 * records are gathered in lists and saved together with the performance records only after every
 * record has been processed.
 */
package kd.pmgt.pmfs.formplugin.supervision;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropertyHelper;
import kd.pmgt.pmbs.business.utils.ProjectSupervisionHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SupervisionDatasourceEnum;
import kd.pmgt.pmbs.common.enums.SupervisionIdentTypeEnum;
import kd.pmgt.pmbs.common.enums.supervision.FinishStatusWarningEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.MetadataUtil;
import kd.pmgt.pmbs.common.utils.task.PmpmTaskUtil;
import kd.pmgt.pmbs.common.utils.task.PmptTaskUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 后台任务，更新监管记录表的各字段。
 */
public class UpdateSupervisionTask extends AbstractTask {

    /**
     * Used by the main loop to log entries skipped because their task is done, and by
     * updateWorkItemField to log a missing bill date before raising a business error.
     */
    private static final Log logger = LogFactory.getLog(UpdateSupervisionTask.class);

    /**
     * Integer flags written into the boolean scan-end fields billscanend and scanend; 0 keeps a
     * record in later scans, 1 marks it as scanned to the end.
     */
    protected static final int UPDATE_FALSE = 0;
    protected static final int UPDATE_TRUE = 1;


    /**
     * Ignores the request context and the parameters; every run rescans all audited records
     * through updateSupervisionRecord.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        updateSupervisionRecord();
    }

    /**
     * 完成记录定时更新入口方法
     *
     */
    protected void updateSupervisionRecord () {
        //先加载监管记录表
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        // Excludes records whose project reference is 0, so each loaded record can be matched to
        // an execution-status record by project id.
        QFilter projectFilter = new QFilter("billproject", QCP.not_equals, Long.valueOf(0));

        // The selected fields cover what the loop reads or writes on the header and on the
        // superentryentity rows, including relatebizbillids, the comma-separated ids of bills
        // already turned into completion records.
        DynamicObject[] superPerforms = BusinessDataServiceHelper.load("pmfs_supervisperform",
                "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, billproject, prowarninglight, "
                        + "billscanend," +
                        "superentryentity,"
                        + "superentryentity.sysbill," +
                        "superentryentity.keypropconfigid,"
                        + "superentryentity.project," +
                        "superentryentity.estimateendtime,"
                        + "superentryentity.actualendtime," +
                        "superentryentity.scanend,"
                        + "superentryentity.deleted,superentryentity.itemwarninglight," +
                        "superentryentity.hiddendata,superentryentity.relatebizbillids,"
                        + "superentryentity.applyyear",
                new QFilter[]{billStatusFilter, projectFilter});

        //取出所有记录项目及其项目执行状态
        Set<Object> proIdSet = Arrays.stream(superPerforms)
                .filter(o -> o.getDynamicObject("billproject") != null)
                .map(o -> o.getDynamicObject("billproject").getPkValue())
                .collect(Collectors.toSet());
        // statusFilter is also passed to getBizBills, so bills of forms that have an audit date
        // are only taken when their billstatus is the audited value.
        QFilter statusFilter = new QFilter("billstatus",
                QCP.equals, StatusEnum.CHECKED.getValue());
        QFilter billProFilter = new QFilter("project", QCP.in, proIdSet);
        DynamicObject[] proExecuStatusObjs = BusinessDataServiceHelper.load("pmsc_projectexecstatus",
                "project,newstatus", new QFilter[]{statusFilter, billProFilter});
        // Groups execution-status records by project id; the load sets no sort order, so when a
        // project has several records, the one at the first list position depends on the query
        // result.
        Map<Object, List<DynamicObject>> proIdToExeStatusObjMap = Arrays.stream(proExecuStatusObjs)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));

        // These collections are shared by all entries and cleared at the start of each iteration,
        // so the split made by addDataToRelaCollection for one entry does not carry into the next.
        List<String> newBizIdList = new ArrayList<>();
        List<String> updateBizIdList = new ArrayList<>();
        List<String> modifyBizIdList = new ArrayList<>();
        Map<String, DynamicObject> updateBizMap = new HashMap<>();

        // Completion records to create, refresh and unaudit build up across all records and are
        // saved once after the loop, so none of them is written until every record has been
        // processed.
        List<DynamicObject> newRecordList = new ArrayList<>(superPerforms.length);
        List<DynamicObject> updateRecordList = new ArrayList<>(superPerforms.length);
        List<DynamicObject> modifyRecordList = new ArrayList<>(superPerforms.length);

        //循环遍历所有监管记录表
        for (DynamicObject superPerform : superPerforms) {
            // Records whose project reference cannot be resolved are skipped and keep their stored
            // values, though they are still passed to the final update.
            DynamicObject billProject = superPerform.getDynamicObject("billproject");
            if (billProject == null) {
                continue;
            }

            //通过具体的项目变更来判断是否更新
            List<DynamicObject> proExecuStatusObjList = proIdToExeStatusObjMap.get(billProject.getPkValue());
            // A missing execution-status record leaves proExecuStatusObj null, which both
            // isStopScan and getUpdateValue treat as a project that is not financially closed.
            DynamicObject proExecuStatusObj = null;
            if (proExecuStatusObjList != null && !proExecuStatusObjList.isEmpty()) {
                proExecuStatusObj = proExecuStatusObjList.get(0);
            }
            boolean isStopScan = isStopScan(proExecuStatusObj);
            boolean isBillOldScanEnd = superPerform.getBoolean("billscanend");
            // Only a record already marked as scan-ended whose project is still financially closed
            // is skipped; if the project was reopened, getUpdateValue returns 0 and the record is
            // scanned again.
            if (isBillOldScanEnd && isStopScan) {
                continue;
            }

            // Computed once per record and written to every entry and, after the entries, to the
            // header, so header and entries carry the same flag.
            int updateValue = getUpdateValue(superPerform, proExecuStatusObj);

            //遍历监管记录表的工作项分录
            DynamicObjectCollection superEntryEntity = superPerform.getDynamicObjectCollection("superentryentity");
            for (DynamicObject entryObj : superEntryEntity) {
                // modifyBizIdList may have been replaced by a new list in the previous iteration;
                // clearing whichever list the variable now holds still leaves it empty for this
                // entry.
                newBizIdList.clear();
                updateBizIdList.clear();
                modifyBizIdList.clear();
                updateBizMap.clear();
                // The flag is set before the hidden, deleted and completed-task checks, so entries
                // skipped below are still marked.
                entryObj.set("scanend", updateValue);

                //这里被隐藏的数据和已作废的数据，也停止判定。
                boolean isHiddenData = entryObj.getBoolean("hiddendata");
                boolean isDeleted = entryObj.getBoolean("deleted");
                // Hidden and deleted entries keep their relatebizbillids, actual end time and
                // warning light unchanged.
                if (isHiddenData || isDeleted) {
                    continue;
                }

                DynamicObject sysBillObj = entryObj.getDynamicObject("sysbill");
                //获取关联的任务
                DynamicObject workItem = BusinessDataServiceHelper.loadSingle(entryObj.getPkValue(), "pmbs_workexecution");
                DynamicObject task = workItem.getDynamicObject("task");
                if (task != null) {
                    task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmpt_task");
                    BigDecimal percent = task.getBigDecimal("percent");
                    // compareTo checks the value regardless of scale, so 100 and 100.00 both count
                    // as complete; such an entry keeps its stored bill ids and end time.
                    if (BigDecimal.valueOf(100).compareTo(percent) == 0) {//实际完成时间由任务汇报去更新。
                        logger.info("该督导工作项由任务汇报完成，不再定时更新。");
                        continue;
                    }
                }


                //如果没有业务单据，默认从监管记录状态关联单据上把记录移除
                if (sysBillObj == null) {
                    // With no bill type configured, every bill linked before counts as removed:
                    // its ids go into modifyBizIdList, so updateWorkItemField ignores their system
                    // completion records and modifyFinishRecord unaudits them. relatebizbillids
                    // stays as stored because this branch continues before the join below.
                    String relateBizBillids = entryObj.getString("relatebizbillids");
                    if (StringUtils.isEmpty(relateBizBillids)) {
                        // With nothing linked before, only the actual end time and warning light
                        // are recomputed from existing completion records, using an empty bill
                        // array.
                        updateWorkItemField(modifyBizIdList, entryObj, new DynamicObject[0]);
                    } else {
                        String[] relaBizBillIdSplit = relateBizBillids.split(",");
                        modifyBizIdList = new ArrayList<>(Arrays.asList(relaBizBillIdSplit));
                        updateWorkItemField(modifyBizIdList, entryObj, new DynamicObject[0]);
                        modifyFinishRecord(modifyRecordList, entryObj, modifyBizIdList);
                    }
                    continue;
                }
                // Returns the project's matching bills sorted oldest first, so metaBills[0] is the
                // earliest bill that updateWorkItemField reads.
                DynamicObject[] metaBills = getBizBills(statusFilter, billProject, entryObj, sysBillObj);
                String relateBizBillids = entryObj.getString("relatebizbillids");
                //获取到的业务单据为空
                if (metaBills.length <= 0) {
                    // No current bills and no stored ids leave nothing to reconcile, and
                    // relatebizbillids stays empty.
                    if (StringUtils.isEmpty(relateBizBillids)) {
                        updateWorkItemField(modifyBizIdList, entryObj, metaBills);
                        continue;
                    } else {
                        // Every stored id has dropped out of the query result, so all are treated
                        // as removed; the join below still keeps them in relatebizbillids.
                        String[] relaBizBillIdSplit = relateBizBillids.split(",");
                        modifyBizIdList = new ArrayList<>(Arrays.asList(relaBizBillIdSplit));
                        updateWorkItemField(modifyBizIdList, entryObj, metaBills);
                        modifyFinishRecord(modifyRecordList, entryObj, modifyBizIdList);
                    }
                } else {
                    // Example: stored ids 1,2,3 and current bills 2,3,4 give updateBizIdList
                    // [2,3], modifyBizIdList [1], newBizIdList [4], and an updateBizMap holding
                    // bills 2 and 3.
                    addDataToRelaCollection(
                            newBizIdList, updateBizIdList, modifyBizIdList,
                            updateBizMap, metaBills, relateBizBillids);
                    // Called before any completion record is generated or changed in this pass, so
                    // it reads completion records as stored before this run; modifyBizIdList
                    // excludes the removed bills from that reading.
                    updateWorkItemField(modifyBizIdList, entryObj, metaBills);
                    //如果原关联业务为空，是一个新的业务，则新增子记录。
                    if(StringUtils.isEmpty(relateBizBillids)){
                        // For a first-time link the loaded bills are used directly, with no reload
                        // by id as the list-based overload performs.
                        generateFinishRecord(newRecordList, entryObj, metaBills);
                    } else {
                        // New ids are reloaded by id in the list-based overload, kept ids are
                        // refreshed from the current bills, and removed ids are unaudited.
                        generateFinishRecord(newRecordList, entryObj, newBizIdList);
                        updateFinishRecord(updateRecordList, entryObj, updateBizMap);
                        modifyFinishRecord(modifyRecordList, entryObj, modifyBizIdList);
                    }
                }
                // The stored list becomes new, kept and removed ids together; in the example above
                // relatebizbillids holds 4, then 2 and 3, then 1, with the order inside each group
                // following the hash sets they came from.
                newBizIdList.addAll(updateBizIdList);
                newBizIdList.addAll(modifyBizIdList);
                String relateIds = String.join(",", newBizIdList);

                entryObj.set("relatebizbillids", relateIds);
            }
            // The project light is derived only after every entry has its new itemwarninglight
            // value.
            String projectWarnLightValue = ProjectSupervisionHelper.getProjectWarnLight(superEntryEntity);
            superPerform.set("billscanend", updateValue);//项目实际状态变为财务关闭，不再更新该字段
            superPerform.set("prowarninglight", projectWarnLightValue);
        }
        // 统一在此处保存

        SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[newRecordList.size()]));
        SaveServiceHelper.update(updateRecordList.toArray(new DynamicObject[updateRecordList.size()]));
        SaveServiceHelper.update(modifyRecordList.toArray(new DynamicObject[modifyRecordList.size()]));
        SaveServiceHelper.update(superPerforms);
    }

    /**
     * 获取所有对应项目下的关联单据
     */
    protected DynamicObject[] getBizBills(QFilter statusFilter,
                                          DynamicObject billProject, DynamicObject workItem, DynamicObject sysBillObj) {

        // An empty keypropconfigid means no key-property condition; a non-empty one is parsed as a
        // long.
        String keyPropConfigId = workItem.getString("keypropconfigid");
        DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");

        // The form number of the configured bill type names the entity to query, and profieldnum
        // names that form's project field.
        String formBillId = sysBill.getString("number");
        String proFieldNum = sysBillObj.getString("profieldnum");
        QFilter projectFilter = new QFilter(proFieldNum, QCP.equals, billProject.getPkValue());
        QFilter specialBillFilter = SupervisionPropertyHelper.getSpecialBillFilter(formBillId);
        QFilter propFilter = null;
        if (!StringUtils.isEmpty(keyPropConfigId)) {
            propFilter = SupervisionPropertyHelper.spv2QFilter(Long.parseLong(keyPropConfigId));
        }

        // Forms whose entity has an auditdate property are queried as audited bills; the rest are
        // queried with status and enable conditions instead.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formBillId);

        DynamicProperty auditDateProp = dt.getProperty("auditdate");
        //按审核时间排序
        if (auditDateProp != null) {
            // Oldest audit first, so callers read metaBills[0] as the earliest bill.
            return BusinessDataServiceHelper.load(formBillId, "billno, modifytime, auditdate,creator",
                    new QFilter[]   {statusFilter, projectFilter, propFilter, specialBillFilter}, "auditdate asc");
        } else {
            // For forms without auditdate, the audited-status condition is replaced by status
            // TEMPSAVE plus enable ENABLE, and results are ordered by modifytime.
            statusFilter = new QFilter("status",
                    QCP.equals, StatusEnum.TEMPSAVE.getValue());
            QFilter enableFilter = new QFilter("enable",
                    QCP.equals, EnableEnum.ENABLE.getValue());
            return BusinessDataServiceHelper.load(formBillId, "number, modifytime,creator",
                    new QFilter[]{statusFilter, enableFilter, projectFilter, propFilter, specialBillFilter},
                    "modifytime asc");
        }
    }

    /**
     *  根据项目执行状态计算扫描结束标识
     */
    protected int getUpdateValue(DynamicObject superPerform, DynamicObject proExecuStatusObj) {
        // Trace: with billscanend false, the result is 1 only when the execution status's
        // newstatus number equals FINANCIAL_CLOSE; with billscanend true, every branch leaves or
        // sets 0, so an already ended record that reaches here is reopened.
        boolean isBillOldScanEnd = superPerform.getBoolean("billscanend");
        int updateValue = UPDATE_FALSE;
        if (isBillOldScanEnd) {
            //如果项目执行信息表对应的含当前项目的数据记录为空,则取消更新标识
            if (proExecuStatusObj == null) {
                updateValue = UPDATE_FALSE;
            } else {
                DynamicObject proStatus = proExecuStatusObj.getDynamicObject("newstatus");
                //项目状态为空，则取消更新标识
                if (proStatus == null) {
                    updateValue = UPDATE_FALSE;
                } else {
                    String number = proStatus.getString("number");
                    //项目状态不是财务关闭，则取消更新标识
                    if (!StringUtils.equals(number, ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                        updateValue = UPDATE_FALSE;
                    }
                }
            }
        } else if (proExecuStatusObj != null) {
            DynamicObject proStatus = proExecuStatusObj.getDynamicObject("newstatus");
            if (proStatus == null) {
                updateValue = UPDATE_FALSE;
            } else {
                String number = proStatus.getString("number");
                //如果数据表中对应的项目状态变更为已关闭，则修改更新标识为已关闭
                if (StringUtils.equals(number, ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                    updateValue = UPDATE_TRUE;
                }
            }
        }
        return updateValue;
    }

    /**
     *  项目状态为财务关闭然后停止扫描
     */
    protected boolean isStopScan(DynamicObject proExecuStatusObj) {
        // Returns true only when an execution-status record exists whose newstatus number equals
        // FINANCIAL_CLOSE; a null record or null status gives false.
        boolean isStopScan = false;
        if (proExecuStatusObj != null) {
            DynamicObject proStatus = proExecuStatusObj.getDynamicObject("newstatus");
            if (proStatus != null) {
                String number = proStatus.getString("number");
                if (StringUtils.equals(number, ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                    isStopScan = true;
                }
            }
        }
        return isStopScan;
    }

    /**
     *  更新工作项实际结束时间
     */
    protected void updateWorkItemField(List<String> modifyBizIdList, DynamicObject workItem, DynamicObject[] metaBills) {
        // Stays null when there are neither completion records nor current bills, which clears the
        // entry's actual end time.
        Date actualEndTime = null;

        QFilter workItemFilter = new QFilter("workitem",
                QCP.equals, workItem.getPkValue());
        QFilter statusFilter = new QFilter("billstatus",
                QCP.equals, StatusEnum.CHECKED.getValue());
        QFilter notSysSourceFilter = new QFilter("datasource", QCP.not_equals, SupervisionDatasourceEnum.SYSTEM.getValue());
        QFilter bizBillIdFilter = new QFilter("bizbillid", QCP.not_in, modifyBizIdList);
        QFilter sysSourceFilter = new QFilter("datasource", QCP.equals, SupervisionDatasourceEnum.SYSTEM.getValue());
        QFilter identFilter = new QFilter("identificationtype", QCP.equals, SupervisionIdentTypeEnum.AUDIT.getValue());
        // Matches audited completion records of this work item entered by other sources, plus
        // system records still in audit state whose bill is not among the removed ids passed in.
        QFilter qFilter = workItemFilter.and(statusFilter)
                .and(notSysSourceFilter.or(sysSourceFilter.and(bizBillIdFilter).and(identFilter)));

        // 查询该工作项已审核的完成记录，按实际结束时间排序
        DynamicObject[] spvFinishObjs = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                "billno, actualendtime",
                new QFilter[]{
                        qFilter
                }, "actualendtime asc");

        boolean isBill = true;
        // Without matching completion records, the earliest current bill's audit date, or its
        // modify time, becomes the actual end time.
        if (spvFinishObjs.length <= 0) {
            if (metaBills.length > 0) {
                actualEndTime = getActualEndDate(metaBills[0]);
            }
        } else {
            if (metaBills.length > 0) {
                // With both completion records and bills, the earlier of the first record's actual
                // end time and the first bill's date wins; a record ending after the bill's audit
                // date is replaced by that audit date.
                DynamicObjectType dt = metaBills[0].getDynamicObjectType();
                Date auditDate;
                DynamicProperty auditDateProp = dt.getProperty("auditdate");
                if (auditDateProp != null) {
                    auditDate = metaBills[0].getDate("auditdate");
                    if (auditDate == null) {
                        auditDate = metaBills[0].getDate("modifytime");
                    }
                } else {
                    isBill = false;
                    auditDate = metaBills[0].getDate("modifytime");
                }
                actualEndTime = spvFinishObjs[0].getDate("actualendtime");
                // When the record has a time but the bill has no date, after(null) throws
                // NullPointerException; the catch turns that into a KDBizException naming the bill
                // form, its number and the project.
                try {
                    if (actualEndTime == null) {
                        actualEndTime = auditDate;
                    } else if (actualEndTime.after(auditDate)) {
                        actualEndTime = auditDate;
                    }
                } catch (NullPointerException e) {
                    if(auditDate == null) {
                        String name = metaBills[0].getDynamicObjectType().getName();
                        DynamicObject project = workItem.getDynamicObject("project");
                        String num;
                        if(isBill) {
                            num = metaBills[0].getString("billno");
                        } else {
                             num = metaBills[0].getString("number");
                        }
                        logger.error(String.format("current bizbill:%s, billno:%s, auditdate is null;project is %s", name, num, project),e);
                        throw new KDBizException(String.format("current bizbill:%s, billno:%s, auditdate is null;project is %s", name, num, project));
                    }
                }
            } else {
                // With records but no current bills, the earliest record's actual end time is
                // kept.
                actualEndTime = spvFinishObjs[0].getDate("actualendtime");
            }
        }
        workItem.set("actualendtime", actualEndTime);

        Date estimateDate = workItem.getDate("estimateendtime");
        //获取老的预警灯，如果预警灯为 按时完成或逾期完成时再提交任务汇报。
        String oldItemWarningLight = workItem.getString("itemwarninglight");
        // The new light is computed from the estimated end and the derived actual end, and
        // compared with the old light below.
        String newItemWarnLightValue = ProjectSupervisionHelper.getItemWarnLight(estimateDate, actualEndTime);
        workItem.set("itemwarninglight", newItemWarnLightValue);

        List<String> finishWarningList = Arrays.asList(FinishStatusWarningEnum.ONTIMEFINISH.getValue(), FinishStatusWarningEnum.OVERDUEFINISH.getValue());

        // The task is closed only on a change into on-time or overdue finish, so a later run with
        // an unchanged light creates no second task report.
        boolean needTryReport = !StringUtils.equals(oldItemWarningLight, newItemWarnLightValue)
                && finishWarningList.contains(newItemWarnLightValue);
        if (actualEndTime != null && needTryReport) {
            // The reload replaces only the local reference; the entry passed in has already
            // received its actual end time and warning light above.
            workItem = BusinessDataServiceHelper.loadSingle(workItem.getPkValue(), "pmbs_workexecution");
            DynamicObject task = workItem.getDynamicObject("task");
            if (task != null) {
                task = BusinessDataServiceHelper.loadSingle(task.getPkValue(), "pmpt_task");
                task.set("realendtime", actualEndTime);
                task.set("percent", 100);
                Date planEndTime = task.getDate("planendtime");
                DynamicObject project = task.getDynamicObject("project");
                BigDecimal realTimeDeviation = null;
                if (project != null) {
                    // With a project, the day gap comes from PmpmTaskUtil using the project id;
                    // without one, DateUtil counts the days between the two dates.
                    realTimeDeviation = PmpmTaskUtil.getDaysBetweenTwoDate(project.getPkValue(), actualEndTime, planEndTime);
                } else {
                    realTimeDeviation = BigDecimal.valueOf(DateUtil.getDaysBetweenTwoDate(actualEndTime, planEndTime));
                }
                task.set("realtimedeviation", realTimeDeviation);
                // Finishing on or before the planned day counts as on time, comparing by day only.
                if (DateUtil.compareByDay(actualEndTime, planEndTime) <= 0) {
                    task.set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
                } else if (DateUtil.compareByDay(actualEndTime, planEndTime) > 0) {
                    task.set("completionstatus", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                }

                //需要根据当前的任务创建并提交任务汇报单。
                DynamicObject taskReport = PmptTaskUtil.createNewTaskReportByTask(task);
                // The task is saved before the report, and both are saved at once, unlike the
                // completion records saved at the end of the run.
                SaveServiceHelper.save(new DynamicObject[]{task});
                SaveServiceHelper.save(new DynamicObject[]{taskReport});

                //将业务单据上的附件复制到任务汇报上。
                String sysBillAttachmentId = "";
                DynamicObject sysBill = workItem.getDynamicObject("sysbill");
                if (sysBill != null) {
                    // The attachment panel key is the key of the first AttachmentPanelAp found in
                    // the configured form's metadata.
                    String sysBillId = sysBill.getString("sysbill_id");
                    List<ControlAp<?>> controlAps = MetadataUtil.getFormMetadata(sysBillId);
                    for (ControlAp<?> controlAp : controlAps) {
                        if (controlAp instanceof AttachmentPanelAp) {
                            sysBillAttachmentId = controlAp.getKey();
                            break;
                        }
                    }
                    // Files are copied only from the earliest current bill, and only when the form
                    // has an attachment panel.
                    if (StringUtils.isNotEmpty(sysBillAttachmentId) && metaBills.length > 0) {
                        FileAttachmentHelper.copyFileFromAToB(sysBillId, metaBills[0].getPkValue(),
                                sysBillAttachmentId, "pmpt_taskreport", taskReport.getPkValue(), "attachmentpanel");
                    }
                }

            }
        }
    }

    /**
     * 将业务单据ID分为新增、更新和变更三类
     *
     */
    protected void addDataToRelaCollection(
            List<String> newBizIdList, List<String> updateBizIdList, List<String> modifyBizIdList,
            Map<String, DynamicObject> updateBizMap, DynamicObject[] metaBills, String relateBizBillids) {
        // With no stored ids every current bill is new; with no current bills either, all outputs
        // stay empty.
        if (StringUtils.isEmpty(relateBizBillids)) {
            if (metaBills.length <= 0) {
                return;
            }
            List<String> metaBillIds = Arrays.stream(metaBills)
                    .map(metaBill -> metaBill.getPkValue().toString())
                    .collect(Collectors.toList());
            newBizIdList.addAll(metaBillIds);
            return;
        }
        // Both sides become sets, so a duplicate id in the stored string or in the bill list
        // counts once; ids are compared as exact strings.
        String[] relaBizBillIdSplit = relateBizBillids.split(",");
        Set<String> bizBillIds = Arrays.stream(metaBills)
                .map(metaBill -> metaBill.getPkValue().toString())
                .collect(Collectors.toSet());
        Set<String> relaBizBillIds = Arrays.stream(relaBizBillIdSplit)
                .collect(Collectors.toSet());
        for (String relaBizBillId : relaBizBillIds) {
            if (bizBillIds.contains(relaBizBillId)) {
                updateBizIdList.add(relaBizBillId);
            } else {
                modifyBizIdList.add(relaBizBillId);
            }
        }
        for (String billId : bizBillIds) {
            if (!relaBizBillIds.contains(billId)) {
                newBizIdList.add(billId);
            }
        }
        // Maps each kept id to its current bill so updateFinishRecord can refresh the completion
        // record from it.
        for (String updateBizId : updateBizIdList) {
            for (DynamicObject metaBill : metaBills) {
                if (StringUtils.equals(metaBill.getPkValue().toString(), updateBizId)) {
                    updateBizMap.put(updateBizId, metaBill);
                    break;
                }
            }
        }

    }

    /**
     * 将已审核的系统完成记录标识类型改为反审核，并清空实际结束时间
     */
    protected void modifyFinishRecord(List<DynamicObject> modifyRecordList, DynamicObject workItem, List<String> modifyBizIdList) {
        // A null or empty list leaves modifyRecordList unchanged.
        if (modifyBizIdList == null || modifyBizIdList.isEmpty()) {
            return;
        }
        DynamicObject workSysBill = workItem.getDynamicObject("sysbill");
        QFilter workItemFilter = new QFilter("workitem",
                QCP.equals, workItem.getPkValue());
        QFilter dataSourceFilter = new QFilter("datasource", QCP.equals, SupervisionDatasourceEnum.SYSTEM.getValue());
        QFilter bizIdFilter = new QFilter("bizbillid", QCP.in, modifyBizIdList);
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());

        // Only audited system completion records of this work item for the removed bills are
        // loaded.
        DynamicObject[] modifyRecords = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                "actualendtime, identificationtype, auditdate, modifytime, identificationtime, sysbill, bizbillid, description",
                new QFilter[]{
                    workItemFilter, bizIdFilter, dataSourceFilter, statusFilter
                });
        Date curDate = new Date();
        for (DynamicObject modifyRecord : modifyRecords) {
            String idenType = modifyRecord.getString("identificationtype");
            // Records already in unaudit state are passed over, so later runs over the same
            // removed ids change nothing further.
            if (StringUtils.equals(idenType, SupervisionIdentTypeEnum.AUDIT.getValue())) {
                modifyRecord.set("identificationtype", SupervisionIdentTypeEnum.UNAUDIT.getValue());
                modifyRecord.set("actualendtime", null);
                modifyRecord.set("modifytime", curDate);
                modifyRecord.set("auditdate", curDate);
                modifyRecord.set("identificationtime", curDate);

                //查看是否存在系统单据变更的情况，如果系统单据改变，则在描叙末端，增加一个变更提示。
                if (sysBillEquals(workSysBill, modifyRecord)) {
                    modifyRecord.set("description", ResManager.loadKDString("后台任务扫描自动生成。",
                            "UpdateSupervisionTask_0", "pmgt-pmfs-formplugin", new Object[0]));
                } else {
                    modifyRecord.set("description", ResManager.loadKDString("后台任务扫描自动生成。（注：该完成记录系统单据发生变更。）",
                            "UpdateSupervisionTask_1", "pmgt-pmfs-formplugin", new Object[0]));
                }
                modifyRecordList.add(modifyRecord);
            }
        }
    }

    /**
     * 判断监管记录表的系统单据设置是否改变
     */
    protected boolean sysBillEquals(DynamicObject workSysBill, DynamicObject modifyRecord) {
        // A missing bill type on the entry counts as different.
        if (workSysBill == null) {
            return false;
        }
        DynamicObject recordSysBill = modifyRecord.getDynamicObject("sysbill");
        // Compares the form numbers of the record's bill type and the entry's bill type.
        DynamicObject recordSysBillObj = recordSysBill.getDynamicObject("sysbill");
        String recordFormBillId = recordSysBillObj.getString("number");

        DynamicObject workSysBillObj = workSysBill.getDynamicObject("sysbill");
        String workFormBillId = workSysBillObj.getString("number");
        if (!StringUtils.equals(workFormBillId, recordFormBillId)) {
            return false;
        }
        return true;
    }

    /**
     * 更新监管完成记录表的实际结束时间、业务单据编号和更新时间
     */
    protected void updateFinishRecord(List<DynamicObject> updateRecordList, DynamicObject workItem, Map<String, DynamicObject> updateBizMap) {
        // A null or empty map means there are no kept bills to refresh.
        if (updateBizMap == null || updateBizMap.isEmpty()) {
            return;
        }
        Set<String> bizBillIdSet = updateBizMap.keySet();
        QFilter workItemFilter = new QFilter("workitem",
                QCP.equals, workItem.getPkValue());
        QFilter bizIdFilter = new QFilter("bizbillid", QCP.in, bizBillIdSet);
        QFilter dataSourceFilter = new QFilter("datasource",
                QCP.equals, SupervisionDatasourceEnum.SYSTEM.getValue());
        QFilter statusFilter = new QFilter("billstatus",
                QCP.equals, StatusEnum.CHECKED.getValue());

        DynamicObject[] updateRecords = BusinessDataServiceHelper.load("pmfs_supervisionfinish",
                "actualendtime, sysbill, bizbillno, bizbillid, auditdate, modifytime, identificationtime, identificationtype",
                new QFilter[]{workItemFilter, bizIdFilter, dataSourceFilter, statusFilter});
        Date curDate = new Date();
        for (DynamicObject updateRecord : updateRecords) {
            // Each loaded record's bizbillid is a key of the map, since the query filtered on that
            // key set.
            DynamicObject bizBillObj = updateBizMap.get(updateRecord.getString("bizbillid"));
            DynamicObjectType dt = bizBillObj.getDynamicObjectType();

            // 不加载业务单据查询提高效率
            updateRecord.set("actualendtime", getActualEndDate(bizBillObj));
            updateRecord.set("sysbill", workItem.get("sysbill"));
            DynamicProperty numProp = dt.getProperty("billno");
            if (numProp != null) {
                updateRecord.set("bizbillno", bizBillObj.getString("billno"));
            } else {
                updateRecord.set("bizbillno", bizBillObj.getString("number"));
            }

            updateRecord.set("modifytime", curDate);
            updateRecord.set("auditdate", curDate);
            updateRecord.set("identificationtime", curDate);
            updateRecord.set("identificationtype", SupervisionIdentTypeEnum.AUDIT.getValue());

            updateRecordList.add(updateRecord);
        }
    }

    /**
     * 提供生成id的集合，主要用于生成工作项对应的关联的业务单据的完成记录。
     */
    protected void generateFinishRecord(List<DynamicObject> newRecordList, DynamicObject workItem, List<String> newBizIdList) {
        // Ids are trimmed and parsed as longs, so each must be numeric.
        if (newBizIdList == null || newBizIdList.isEmpty()) {
            return;
        }
        DynamicObject sysBillObj = workItem.getDynamicObject("sysbill");
        DynamicObject sysBill = sysBillObj.getDynamicObject("sysbill");
        String formBillId = sysBill.getString("number");
        List<Long> newBizIds = newBizIdList.stream()
                .map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", QCP.in, newBizIds);
        // Chooses fields and sort by whether the form has auditdate, as getBizBills does, then
        // hands the loaded bills to the array overload.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formBillId);
        DynamicProperty auditDate = dt.getProperty("auditdate");
        if (auditDate != null) {
            DynamicObject[] metaBills = BusinessDataServiceHelper.load(formBillId, "billno, auditdate,creator",
                    new QFilter[]   {idFilter}, "auditdate asc");
            generateFinishRecord(newRecordList, workItem, metaBills);
        } else {
            DynamicObject[] metaBills = BusinessDataServiceHelper.load(formBillId, "number, modifytime,creator",
                    new QFilter[]{idFilter}, "modifytime asc");
            generateFinishRecord(newRecordList, workItem, metaBills);
        }

    }

    /**
     * 生成工作项对应的关联的业务单据的完成记录。
     */
    protected void generateFinishRecord(List<DynamicObject> newRecordList, DynamicObject workItem, DynamicObject[] bizBills) {
        // One id per bill is fetched from ORM in a single call before the loop, and index walks
        // them in step with bizBills.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmfs_supervisionfinish");
        Date curDate = new Date();
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds("pmfs_supervisionfinish", bizBills.length);
        int index = 0;
        for (DynamicObject bizBill : bizBills) {
            DynamicObject spvFinishRecord = new DynamicObject(dt);
            //使用预先生成的id
            spvFinishRecord.set("id", ids[index++]);
            DynamicObject project = workItem.getDynamicObject("project");
            spvFinishRecord.set("project", project);
            // org is read from the work item's project through its pmascreateorg field.
            spvFinishRecord.set("org", project.get("pmascreateorg"));
            spvFinishRecord.set("workitem", workItem);
            DynamicObjectType bizDt = bizBill.getDynamicObjectType();
            DynamicProperty billnoProp = bizDt.getProperty("billno");

            // 不加载业务单据查询提高效率
            Date actualEndDate = getActualEndDate(bizBill);
            spvFinishRecord.set("actualendtime", actualEndDate);

            spvFinishRecord.set("sysbill", workItem.get("sysbill"));
            if (billnoProp != null) {
                spvFinishRecord.set("bizbillno", bizBill.get("billno"));
            } else {
                spvFinishRecord.set("bizbillno", bizBill.get("number"));
            }
            // bizbillid stores the bill's id as a string, the same form used in relatebizbillids
            // and in addDataToRelaCollection.
            spvFinishRecord.set("bizbillid", bizBill.getPkValue().toString());
            // 同一次扫描生成的记录按序错开毫秒，编号不重复
            spvFinishRecord.set("billno", getBillNoByTime(new Date(curDate.getTime() + newRecordList.size())));
            spvFinishRecord.set("description", ResManager.loadKDString("后台任务扫描自动生成。",
                    "UpdateSupervisionTask_0", "pmgt-pmfs-formplugin", new Object[0]));
            spvFinishRecord.set("datasource", SupervisionDatasourceEnum.SYSTEM.getValue());
            spvFinishRecord.set("identificationtype", SupervisionIdentTypeEnum.AUDIT.getValue());
            spvFinishRecord.set("identificationtime", curDate);
            spvFinishRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            spvFinishRecord.set("createtime", curDate);
            spvFinishRecord.set("modifytime", curDate);
            spvFinishRecord.set("auditdate", curDate);
            // creator is copied from the bill; when set, the creator's main organization, if
            // nonzero, is loaded and stored as createorg.
            spvFinishRecord.set("creator", bizBill.get("creator"));
            if(bizBill.get("creator") != null){
                long mainOrgId = UserServiceHelper.getUserMainOrgId((Long) bizBill.getDynamicObject("creator").getPkValue());
                if(mainOrgId != 0){
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(mainOrgId),"bos_org");
                    spvFinishRecord.set("createorg",org);
                }
            }
            newRecordList.add(spvFinishRecord);
        }
    }

    /**
     * Prefers auditdate when the bill's type has that property and it is filled; otherwise
     * modifytime is used.
     */
    private Date getActualEndDate(DynamicObject bizBill) {
        DynamicObjectType bizDt = bizBill.getDynamicObjectType();
        DynamicProperty auditdateProp = bizDt.getProperty("auditdate");
        Date actualEndDate;
        if (auditdateProp == null) {
            actualEndDate = bizBill.getDate("modifytime");
        } else {
            actualEndDate = bizBill.getDate("auditdate");
            if (actualEndDate == null) {
                actualEndDate = bizBill.getDate("modifytime");
            }
        }
        return actualEndDate;
    }


    @NotNull
    private DynamicObject getAuditDate(List<DynamicObject> outBudgetList, List<DynamicObject> inBudgetList, DynamicObject bizBill, DynamicObject spvFinishRecord) {
        String formBillId = bizBill.getDynamicObjectType().getName();
        if (StringUtils.equals(formBillId, "pmas_outbudget")) {
            bizBill = BusinessDataServiceHelper.loadSingle(bizBill.getPkValue(), formBillId);
            boolean isSys = bizBill.getBoolean("issys");
            if (isSys) {
                DynamicObject bizProject = bizBill.getDynamicObject("project");
                QFilter proFilter = new QFilter("pro", QCP.equals, bizProject.getPkValue());
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "auditor, auditdate", new QFilter[]{proFilter});
                bizBill.set("auditor", proApp.get("auditor"));
                bizBill.set("auditdate", proApp.get("auditdate"));
                outBudgetList.add(bizBill);
                spvFinishRecord.set("actualendtime", proApp.get("auditdate"));
            }
        } else if (StringUtils.equals(formBillId, "pmas_inbudget")) {
            bizBill = BusinessDataServiceHelper.loadSingle(bizBill.getPkValue(), formBillId);
            boolean isSys = bizBill.getBoolean("issys");
            if (isSys) {
                DynamicObject bizProject = bizBill.getDynamicObject("project");
                QFilter proFilter = new QFilter("pro", QCP.equals, bizProject.getPkValue());
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "auditor, auditdate", new QFilter[]{proFilter});
                bizBill.set("auditor", proApp.get("auditor"));
                bizBill.set("auditdate", proApp.get("auditdate"));
                inBudgetList.add(bizBill);
                spvFinishRecord.set("actualendtime", proApp.get("auditdate"));
            }
        }
        return bizBill;
    }

    /**
     * Builds yyyyMMdd-HHmmss, a dash, then the last four digits of the epoch millisecond count; a
     * millis value ending in 12345 gets the suffix 2345.
     */
    protected String getBillNoByTime(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuilder sb = new StringBuilder();
        sb.append(df.format(date));
        sb.append('-');
        String time = date.getTime() + "";
        int length = time.length();
        String last4Time = time.substring(length - 4, length);
        sb.append(last4Time);
        return sb.toString();
    }

}
