/*
 * Drives a form for declaring a project's feasibility estimate. It fills in the project name,
 * category label, currency, budget estimates, plan-task counts and evaluation indicators from
 * records tied to the chosen project. It checks that the project has no other declaration bill
 * before a save or submit. It shows or hides the report organization according to the conclusion
 * field. Clicks on the labels and flex panels open related bills, lists and the project board in a
 * new main tab. Every derived value is recomputed from the current "project" model value, so the
 * helper methods can be called in any order once that field is set.
 */
package kd.pmgt.pmfs.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsBillPlugin;

/**
 * 可研估算申报表单插件
 */
public class FeasReportBillPlugin extends AbstractPmfsBillPlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Wires the "project", "indexname" and "reportperson" pickers to beforeF7Select. It also wires
     * each label or button and its surrounding flex container to click. The two controls in each
     * pair reach the same branch in click, so a new clickable area must be added both here and to
     * a key check in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        Button outestimate = this.getControl("outestimatelabel");
        outestimate.addClickListener(this);
        Container outflex = this.getControl("outflex");
        outflex.addClickListener(this);
        Button inestimate = this.getControl("inestimatelabel");
        inestimate.addClickListener(this);
        Container inflex = this.getControl("inflex");
        inflex.addClickListener(this);
        Button tasknumbers = this.getControl("task");
        tasknumbers.addClickListener(this);
        Container taskflex = this.getControl("taskflex");
        taskflex.addClickListener(this);
        Button resultnumbers = this.getControl("result");
        resultnumbers.addClickListener(this);
        Container resultflex = this.getControl("resultflex");
        resultflex.addClickListener(this);
        BasedataEdit indexName = this.getControl("indexname");
        indexName.addBeforeF7SelectListener(this);
        BasedataEdit reportPerson = this.getControl("reportperson");
        reportPerson.addBeforeF7SelectListener(this);
        Container projectflex = this.getControl("projectflex");
        projectflex.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置项目弹性域的值
        setProjectFlexValue();
        // Runs on every bind, not only for new bills, so the report organization's visibility and
        // required flag always follow the stored conclusion.
        setApprovalResultVisible();
        updateFeasibilityIndex();
        // The checks below run only when a new bill was opened with a projectId custom parameter.
        // Any failing check clears the project field and leaves the user to pick one.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            String projectId = (String) this.getView().getFormShowParameter().getCustomParam("projectId");
            if (null != projectId && projectId.length() > 0) {
                QFilter proFilter = new QFilter("project", "=", Long.parseLong(projectId));
                // If any declaration bill already exists for this project, the project is cleared.
                // A project can therefore be carried in at most once.
                DynamicObject[] feasReports = BusinessDataServiceHelper.load("pmfs_reportbill", "id", new QFilter[]{proFilter});
                if (null != feasReports && feasReports.length > 0) {
                    this.getModel().setValue("project", null);
                }
                // The stage and status records are looked up by their enum numbers. If any of the
                // three lookups returns nothing, the whole check is skipped and the project is
                // kept.
                QFilter[] numberFilter = {new QFilter("number", "=", ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S.getValue())};
                DynamicObject[] projectStages = BusinessDataServiceHelper.load("pmbs_projectstage", "number", numberFilter);
                QFilter[] lxnumberFilter = {new QFilter("number", "=", ProjectStageEnum.PROPOSALSTAGE_S.getValue())};
                DynamicObject[] lxStages = BusinessDataServiceHelper.load("pmbs_projectstage", "number", lxnumberFilter);
                QFilter tgfilters = new QFilter("number", "=", ProjectStatusEnum.APPROVAL_SUCC.getValue());
                DynamicObject[] tgprostatuses = BusinessDataServiceHelper.load("bd_projectstatus", "id", new QFilter[]{tgfilters});
                // 可研阶段、立项阶段、立项通过
                if (null != projectStages && projectStages.length > 0 && null != lxStages && lxStages.length > 0 && null != tgprostatuses && tgprostatuses.length > 0) {
                    // The project must first have a status record for the feasibility stage. It
                    // must then also have an approved status record for the proposal stage. If
                    // either is missing, the project is cleared.
                    QFilter feasStageFilter = new QFilter("projectstage", "=", projectStages[0].getPkValue());
                    // 判断是否有可研阶段的项目状态
                    DynamicObject[] stageStatus = BusinessDataServiceHelper.load("pmas_prostatus",
                            "project, projectstage, projectstatus, remarks, stagename, proapproval",
                            new QFilter[]{proFilter, feasStageFilter});
                    if (null != stageStatus && stageStatus.length >= 1) {
                        QFilter proposalStageFilter = new QFilter("projectstage", "=", lxStages[0].getPkValue());
                        QFilter approvedStatusFilter = new QFilter("projectstatus", "=", tgprostatuses[0].getPkValue());
                        DynamicObject[] lxtgPros = BusinessDataServiceHelper.load(
                                "pmas_prostatus",
                                "project, projectstage, projectstatus, remarks, stagename, proapproval",
                                new QFilter[]{proposalStageFilter, approvedStatusFilter, proFilter});
                        // 判断是否有立项阶段的已通过项目状态
                        if (null == lxtgPros || lxtgPros.length < 1) {
                            // A feasibility stage record exists but no approved proposal-stage
                            // record does, so the project is not eligible.
                            this.getModel().setValue("project", null);
                        }
                    } else {
                        // No status record exists for the feasibility stage, so the project is
                        // cleared.
                        this.getModel().setValue("project", null);
                    }
                }
            }
        }

    }

    /**
     * 根据项目更新可研指标数据
     */
    protected void updateFeasibilityIndex() {
        // Only bills still in the temporary-save status get their estimates and task counts
        // refreshed from live data on bind. Submitted or audited bills keep the values they were
        // stored with.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");    // 项目
            if (project != null) {
                setEstimate();                  // 预算估算
                setProjectTask();               // 计划任务和计划结果
            }
        }
    }

    /**
     * 根据审批结论 展示/隐藏 上报组织
     */
    private void setApprovalResultVisible() {
        // Used on bind. Unlike the fsresult branch in propertyChanged, it neither clears nor looks
        // up the organization value. It only syncs visibility and the required flag with the
        // conclusion.
        BasedataEdit reportorg = this.getControl("reportorg");
        String fsresult = (String) this.getModel().getValue("fsresult");

        // Only the "report" conclusion makes the report organization visible and mandatory. Every
        // other value, null included, hides it and lifts the requirement.
        if (StringUtils.equals(fsresult, ConclusionEnum.REPORT_S.getValue())) { // 上报审批委员会
            this.getView().setVisible(Boolean.TRUE, new String[]{"reportorg"});
            reportorg.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reportorg"});
            reportorg.setMustInput(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 申报人默认为当前用户
        String userId = RequestContext.get().getUserId();
        // The user id string is set on a base data field, which the model resolves to the matching
        // user record.
        this.getModel().setValue("reportperson", userId);
        // Setting project here can raise the project change handling. If the parameter is absent,
        // null is written and the field stays empty.
        this.getModel().setValue("project", this.getView().getFormShowParameter().getCustomParam("projectId"));   // 项目由参数带入
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // Only two pickers get special handling here: evaluation indicator name and reporting
        // person.
        String propertyName = event.getProperty().getName();
        if (StringUtils.equals(propertyName, "indexname")) { // 评价指标名称
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            // The indicator picker is blocked until a project is chosen. The indicator defaults in
            // propertyChanged depend on the project's category.
            if (project == null) {
                this.getView().showErrorNotification(ResManager.loadKDStringExt("请选择项目。", "FeasReportBillPlugin_15", "pmgt-pmfs-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(propertyName, "reportperson")) {
            // Assumes the reportperson picker opens as a list form. The extra filter is appended
            // to that list's existing filters rather than replacing them.
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            param.setF7Style(3);
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            // Stays 0 when no project is chosen, and 0 is passed to the range helper in that case.
            long projectId = 0L;
            Object projectObj = this.getModel().getValue("project");
            if (projectObj != null) {
                DynamicObject project = (DynamicObject) projectObj;
                projectId = Long.parseLong(project.getPkValue().toString());
            }
            // The helper builds the user/org range for the current user and project. If it returns
            // null, the list is left unfiltered.
            QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
            if (qFilter != null) {
                qFilterList.add(qFilter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save and submit share the duplicate check and the index refresh. Audit only stamps the
        // approval conclusion.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit")) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");  // 项目
            if (null != project) {
                // 新单据所属项目已有申报单时不允许重复申报
                QFilter[] filters = {new QFilter("project", "=", project.getPkValue())};
                DynamicObject[] feasReports = BusinessDataServiceHelper.load("pmfs_reportbill", "id", filters);
                // An id of 0 means the bill has never been stored. Only new bills are blocked, so
                // re-saving an existing bill for its own project passes even though the query
                // finds that bill.
                if (null != feasReports && feasReports.length > 0 && ((Long) this.getModel().getDataEntity().get("id")).longValue() == 0L) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("项目：%s，已在申报中。", "FeasReportBillPlugin_16", "pmgt-pmfs-formplugin", new Object[0]), project.getString("name")));
                    // Cancelling stops the operation before compareIndexAndUpdate runs, so a
                    // rejected save changes no index fields.
                    args.setCancel(true);
                    return;
                }
                // 判断可研指标数据是否有变化，有变化则更新
                compareIndexAndUpdate(project);
            }
        } else if (StringUtils.equals(operateKey, "audit")) {        // 审核
            // 设置审批结论为审批(通过)
            this.getModel().setValue("approvalresult", ConclusionEnum.APPROVAL_S.getValue());
        }
    }

    /**
     * 判断可研指标是否发生变化，有变化则更新
     */
    protected void compareIndexAndUpdate(DynamicObject project) {
        // Recounts the same figures that setProjectTask and setEstimate produce and compares them
        // with the form. The form is overwritten only if something differs, so the user is
        // notified once instead of on every save.
        if (project == null) {
            return;
        }
        // 取已发布的专项计划
        // 收集可研指标计划任务数，计划结果跟踪任务数
        QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        // Only published special plans of this project whose task entries have a feasibility
        // special type are loaded. Each plan is filtered again per task row below.
        QFilter proPlan = new QFilter("project", "=", project.getPkValue());
        // The like filter selects whole plans that contain at least one matching task. Those plans
        // can still hold other task types, hence the per-row check on the special type number.
        QFilter specialtypeFilter = new QFilter("taskentity.specialtype.number", "like", "%FEASIBILITYSTUDY_S%");
        DynamicObject[] plans = BusinessDataServiceHelper.load("pmpt_specialplan",
                "id,taskentity,taskentity.specialtype,taskresultdocentry,taskresultdocentry.force",
                new QFilter[]{planVersion, proPlan, specialtypeFilter});
        int taskCount = 0;
        int resultTaskCount = 0;
        // Example: one plan with two feasibility tasks, where the first has three result docs and
        // two are flagged force, and the second has none. This gives taskCount 2 and
        // resultTaskCount 2.
        for (DynamicObject plan : plans) {
            DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
            if (taskEntries != null && taskEntries.size() > 0) {
                for (DynamicObject entry : taskEntries) {
                    if (entry.getDynamicObject("specialtype") != null && entry.getString("specialtype.number").contains("FEASIBILITYSTUDY_S")) {
                        taskCount++;
                        DynamicObjectCollection taskResultEntry = entry.getDynamicObjectCollection("taskresultdocentry");
                        for (DynamicObject taskResult : taskResultEntry) {
                            if (taskResult.getBoolean("force")) {
                                resultTaskCount++;
                            }
                        }
                    }
                }
            }
        }

        // With no matching budget bill, each total stays at zero. A project without budgets
        // therefore compares against zero rather than being skipped.
        DynamicObject outbudget = getBudget(BudgetSourceTypeEnum.OUT.getValue());
        BigDecimal outTotalamount = BigDecimal.ZERO;
        BigDecimal inTotalamount = BigDecimal.ZERO;
        if (null != outbudget) {
            outTotalamount = outbudget.getBigDecimal("totalamount");
        }

        DynamicObject inbudget = getBudget(BudgetSourceTypeEnum.IN.getValue());
        if (null != inbudget) {
            inTotalamount = inbudget.getBigDecimal("totalamount");
        }
        // Unboxing assumes the integer fields and estimate fields are never null on the model.
        int tasknumbers = (Integer) this.getModel().getValue("tasknumbers");
        int resultnumbers = (Integer) this.getModel().getValue("resultnumbers");
        BigDecimal outestimate = (BigDecimal) this.getModel().getValue("outestimate");
        BigDecimal inestimate = (BigDecimal) this.getModel().getValue("inestimate");
        boolean updateFeasIndex = false;    // 是否更新可研指标
        // BigDecimal compareTo ignores scale, so 100.0 and 100.00 count as equal and do not
        // trigger an update. Any single difference among the four values rewrites all four.
        if (taskCount != tasknumbers || resultTaskCount != resultnumbers
                || outTotalamount.compareTo(outestimate) != 0 || inTotalamount.compareTo(inestimate) != 0) {
            updateFeasIndex = true;
        }

        // The four values are written back before the save continues, so the stored bill carries
        // the refreshed figures.
        if (updateFeasIndex) {
            this.getModel().setValue("tasknumbers", taskCount);
            this.getModel().setValue("resultnumbers", resultTaskCount);
            this.getModel().setValue("outestimate", outTotalamount);
            this.getModel().setValue("inestimate", inTotalamount);
            this.getView().showTipNotification(ResManager.loadKDString("可研指标数据发生变化，即将自动更新。", "FeasReportBillPlugin_17", "pmgt-pmfs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "unsubmit":
            case "submit":
            case "unaudit":
                // The refresh is skipped when validation failed, which keeps the user's unsaved
                // edits on screen.
                boolean validateResult = args.getOperationResult().getValidateResult().isSuccess();   // 校验是否通过
                if (validateResult) {
                    this.getView().invokeOperation("refresh");
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read. Its row index is used for entry fields
        // such as indexname and is not meaningful for header fields.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // The project is read after the change has been applied, so in the project branch it is
        // already the new value, possibly null.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");      // 项目

        if (StringUtils.equals(propertyName, "project")) {          // 项目
            // Currency, the name and category labels, estimates, task counts and indicator rows
            // are all rebuilt from the new project. The null-project reset runs last so that it
            // wins over any earlier writes.
            setProjectCurrency(project);    // 为币别字段赋值
            // 设置项目弹性域的值
            setProjectFlexValue();
            setEstimate();
            setProjectTask();
            setIndexEntry();                // 自动代入前评估中的评价指标
            //清空界面数值
            if (null == project) {
                // The same zero is written to every field, integer counters included.
                BigDecimal zero = BigDecimal.ZERO;
                this.getModel().setValue("outestimate", zero);
                this.getModel().setValue("inestimate", zero);
                this.getModel().setValue("profitestimate", zero);
                this.getModel().setValue("tasknumbers", zero);
                this.getModel().setValue("resultnumbers", zero);
            }
        } else if (StringUtils.equals(propertyName, "fsresult")) {
            BasedataEdit reportorg = this.getControl("reportorg");
            String fsresult = (String) this.getModel().getValue("fsresult");
            // Choosing the report conclusion looks up and fills the report organization. Any other
            // conclusion hides the field, clears it and makes it optional.
            if (StringUtils.equals(fsresult, ConclusionEnum.REPORT_S.getValue())) {
                setReportOrg(e);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"reportorg"});
                this.getModel().setValue("reportorg", null);
                reportorg.setMustInput(false);
            }
        } else if (StringUtils.equals(propertyName, "indexname")) { // 评价指标名称
            // Clearing an indicator name empties the row's standard, excellent and declared
            // values.
            if (null != newValue) {
                Object newPK = ((DynamicObject) newValue).getPkValue();
                DynamicObjectCollection indexEntries = this.getModel().getEntryEntity("indexentry");
                for (int index = 0; index < indexEntries.size(); index++) {
                    DynamicObject indexName = indexEntries.get(index).getDynamicObject("indexname");
                    // Rejects a second row with the same indicator, compared by primary key. The
                    // current row is excluded so that re-selecting the same value is not flagged.
                    if (index != rowIndex && indexName != null && indexName.getPkValue().equals(newPK)) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在同名的考量指标，请重新填写。", "FeasReportBillPlugin_18", "pmgt-pmfs-formplugin", new Object[0]));
                        // The old value is restored on the same row and handling stops, so no
                        // defaults are loaded for the rejected indicator.
                        this.getModel().setValue("indexname", oldValue, rowIndex);
                        return;
                    }
                }
                if (project != null) {
                    // The standard and excellent defaults come from the control setting of the
                    // project's category. Without a project or category, the row's values are left
                    // unchanged.
                    DynamicObject kind = project.getDynamicObject("group");    //取当前单据项目中的业务归属
                    if (kind != null) {
                        // 根据项目分类，带出项目分类设置中的达标值和优秀值
                        QFilter proKindFilter = new QFilter("projectkind", "=", kind.getPkValue());
                        // Requires a control setting whose indicator entries include this
                        // indicator. The loaded setting is then scanned for the matching entry
                        // row.
                        QFilter indexFilter = new QFilter("indexentry.indexname", "=", newPK);
                        DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
                                "id,proapplybilltype,proposalctrlapplyamt,applyctrlapprovalamt,budgetauditctrldrawupamt,"
                                        + "absolutectrl,projectbugamtctrl,proyearbudgetamtctrl,"
                                        + "probudgetctrl,overallctrlyear,projectctrlbudget,investbudgeconamt,"
                                        + "outbudgettpl,inbudgettpl,ismajortype,enable,budgetcontrolmode,"
                                        + "projectcostcontrol,probilltype,proposalbilltype,"
                                        + "entryentity.id,entryentity.fieldname,entryentity.showname,entryentity.fieldtype,"
                                        + "entryentity.ismustinput,entryentity.fieldkey,entryentity.assistgroup,"
                                        + "spventryentity.id,spventryentity.spvprojectstage,spventryentity.workitem,"
                                        + "spventryentity.keyitem,spventryentity.sysbill,spventryentity.keypropconfigid,"
                                        + "projectkind,projectstageentry.id,projectstageentry.projectstage,"
                                        + "budgetstageentry.id,budgetstageentry.budgetstage,"
                                        + "outtreeentryentity.id,outtreeentryentity.outbudgetitem,"
                                        + "outtreeentryentity.outbudgetname,intreeentryentity.id,"
                                        + "intreeentryentity.inbudgetitem,intreeentryentity.inbudgetname,attachtypeentry.id,"
                                        + "attachtypeentry.attachtype,attachtypeentry.necessary,filetypeentry.id,"
                                        + "filetypeentry.filetype,filetypeentry.mustrecord,filetypeentry.moreuploads,"
                                        + "indexentry.indexname,indexentry.standardindex,indexentry.excellentindex",
                                new QFilter[]{proKindFilter, indexFilter});

                        // Only the entry whose indicator key equals the new one is copied. The
                        // declared value is reset so that a value typed for a previous indicator
                        // is not kept.
                        if (projectKindControlSetting != null) {
                            for (DynamicObject settingIndexEntry : projectKindControlSetting.getDynamicObjectCollection("indexentry")) {
                                if (settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(newPK)) {
                                    this.getModel().setValue("standardindex", settingIndexEntry.get("standardindex"), rowIndex);
                                    this.getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), rowIndex);
                                    this.getModel().setValue("declarevalue", null, rowIndex);    // 本期申报值 置空
                                }
                            }
                        } else {
                            // No setting covers this category and indicator, so the row's values
                            // are cleared.
                            this.getModel().setValue("standardindex", null, rowIndex);// 达标值 置空
                            this.getModel().setValue("excellentindex", null, rowIndex); // 优秀值 置空
                            this.getModel().setValue("declarevalue", null, rowIndex);// 本期申报值 置空
                        }
                    }
                }
            } else {
                // The indicator was removed, so the dependent values on that row are cleared too.
                this.getModel().setValue("standardindex", null, rowIndex);// 达标值 置空
                this.getModel().setValue("excellentindex", null, rowIndex); // 优秀值 置空
                this.getModel().setValue("declarevalue", null, rowIndex);// 本期申报值 置空
            }
        }
    }

    /**
     * 根据项目自动带出前评估中的评价指标
     */
    private void setIndexEntry() {
        // Existing indicator rows are always removed first, even when the project is null or has
        // no approval record. Changing the project therefore discards any rows the user typed.
        this.getModel().deleteEntryData("indexentry");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");  // 项目
        if (project != null) {
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            // The rows are copied from the project's approval record for the same project. This
            // includes each indicator's declared, standard and excellent values.
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                    "indexentry,indexentry.indexname,indexentry.declarevalue,indexentry.indexwarnlight," +
                            "indexentry.standardindex,indexentry.excellentindex",
                    new QFilter[]{proFilter});
            if (proApp != null) {
                DynamicObjectCollection proIndexEntries = proApp.getDynamicObjectCollection("indexentry");
                // Init mode keeps these row writes from raising propertyChanged. Without it, the
                // indexname branch would run for each copied row and reload the defaults.
                this.getModel().beginInit();
                for (DynamicObject proIndexEntry : proIndexEntries) {
                    int row = this.getModel().createNewEntryRow("indexentry");
                    this.getModel().setValue("indexname", proIndexEntry.get("indexname"), row);
                    this.getModel().setValue("declarevalue", proIndexEntry.get("declarevalue"), row);
                    this.getModel().setValue("standardindex", proIndexEntry.get("standardindex"), row);
                    this.getModel().setValue("excellentindex", proIndexEntry.get("excellentindex"), row);
                }
                this.getModel().endInit();
                // Values set in init mode are not pushed to the client on their own, so the entry
                // grid is redrawn explicitly.
                this.getView().updateView("indexentry");
            }
        }
    }

    /**
     * 为项目币别字段赋值
     */
    private void setProjectCurrency(DynamicObject project) {
        // Without a project the currency is left as it was rather than cleared.
        if (null == project) {
            return;
        }
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        // The first approval record of the project supplies the currency. With no approval record,
        // the currency keeps its previous value.
        if (proApps.length > 0) {
            DynamicObject currency = proApps[0].getDynamicObject("currencyfield");    //币别
            this.getModel().setValue("currency", currency);                     //设置币别字段
        }
    }


    /**
     * 设置上报组织
     */
    private void setReportOrg(PropertyChangedArgs e) {
        // The change set is captured so the previous conclusion can be restored if no report
        // organization is configured.
        ChangeData changeData = e.getChangeSet()[0];

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");  // 责任组织
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");  // 项目
        BasedataEdit reportOrgEdit = this.getControl("reportorg");
        // The field is made visible and required before the lookup. If org or project is missing,
        // it stays visible, required and empty.
        reportOrgEdit.setMustInput(true);
        this.getView().setVisible(Boolean.TRUE, new String[]{"reportorg"});
        if (org != null && project != null) {
            // 从上报组织设置中，获取当前项目分类+当前业务组织 对应的上报组织
            DynamicObject kind = project.getDynamicObject("group");      // 项目分类
            String orgId = org.getPkValue().toString();       // 责任组织Id
            // A project without a category passes a null category id to the lookup.
            String kindId = kind != null ? kind.getPkValue().toString() : null;    // 项目分类Id
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmfs_reportbill");
            // The configured organization for this category, responsible org and bill type is
            // filled in.
            if (reportOrg != null) {   // 获取到上报组织
                this.getModel().setValue("reportorg", reportOrg);

            } else {    // 获取不到上报组织，需要在提示后将审批结论回退回去
                // When nothing is configured, the conclusion is rolled back and the field hidden
                // again, so the bill cannot sit at "report" with no organization to report to.
                this.getView().showTipNotification(ResManager.loadKDString("当前“上报组织设置”为空。请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。", "FeasReportBillPlugin_19", "pmgt-pmfs-formplugin", new Object[0]));
                // The rollback happens in init mode so that restoring fsresult does not re-enter
                // propertyChanged. updateView then pushes the restored value to the screen.
                this.getModel().beginInit();
                this.getModel().setValue("fsresult", changeData.getOldValue());
                this.getView().setVisible(Boolean.FALSE, new String[]{"reportorg"});
                reportOrgEdit.setMustInput(false);
                this.getModel().endInit();
                this.getView().updateView("fsresult");
            }
        }

    }

    /**
     * 设置项目任务和项目（监测）结果跟踪，监测结果任务勾选数量
     */
    private void setProjectTask() {
        // The counts are written only when the project has a category. Otherwise tasknumbers and
        // resultnumbers keep their previous values.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");   // 项目
        if (null != project) {
            DynamicObject projectKind = project.getDynamicObject("group");    //取当前单据项目中的业务归属
            if (projectKind != null) {
                // 取已发布的专项计划
                // 收集可研指标计划任务数，计划结果跟踪任务数
                QFilter planVersion = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
                // Same counting as in compareIndexAndUpdate: feasibility tasks from published
                // special plans, plus their result docs flagged force.
                QFilter proPlan = new QFilter("project", "=", project.getPkValue());
                QFilter specialtypeFilter = new QFilter("taskentity.specialtype.number", "like", "%FEASIBILITYSTUDY_S%");
                DynamicObject[] plans = BusinessDataServiceHelper.load("pmpt_specialplan",
                        "id,taskentity,taskentity.specialtype,taskresultdocentry,taskresultdocentry.force",
                        new QFilter[]{planVersion, proPlan, specialtypeFilter});
                int taskCount = 0;
                int resultTaskCount = 0;
                for (DynamicObject plan : plans) {
                    DynamicObjectCollection taskEntries = plan.getDynamicObjectCollection("taskentity");
                    if (taskEntries != null && taskEntries.size() > 0) {
                        for (DynamicObject entry : taskEntries) {
                            if (entry.getDynamicObject("specialtype") != null && entry.getString("specialtype.number").contains("FEASIBILITYSTUDY_S")) {
                                taskCount++;
                                DynamicObjectCollection taskResultEntry = entry.getDynamicObjectCollection("taskresultdocentry");
                                for (DynamicObject taskResult : taskResultEntry) {
                                    if (taskResult.getBoolean("force")) {
                                        resultTaskCount++;
                                    }
                                }
                            }
                        }
                    }
                }
                // The counts are written even when they are zero, so switching to a project
                // without plans resets them.
                this.getModel().setValue("tasknumbers", taskCount);
                this.getModel().setValue("resultnumbers", resultTaskCount);
            }
        }
    }

    /**
     * 设置预算估算
     */
    private void setEstimate() {
        // A missing budget bill leaves the form's previous estimate untouched rather than zeroing
        // it. The profit below then uses the older value.
        DynamicObject outbudget = getBudget(BudgetSourceTypeEnum.OUT.getValue());
        if (null != outbudget) {
            this.getModel().setValue("outestimate", outbudget.getBigDecimal("totalamount"));
        }
        DynamicObject inbudget = getBudget(BudgetSourceTypeEnum.IN.getValue());
        if (null != inbudget) {
            this.getModel().setValue("inestimate", inbudget.getBigDecimal("totalamount"));
        }
        // The values are read back from the model so that profit uses whatever is current, freshly
        // loaded or not.
        BigDecimal outestimate = (BigDecimal) this.getModel().getValue("outestimate");
        BigDecimal inestimate = (BigDecimal) this.getModel().getValue("inestimate");
        // Profit is inflow minus outflow. Example: outestimate 300 and inestimate 500 give a
        // profitestimate of 200, while 500 out and 300 in give -200.
        BigDecimal profitestimate = inestimate.subtract(outestimate);
        this.getModel().setValue("profitestimate", profitestimate);

        // The three amount fields are refreshed on the view explicitly after the model writes.
        this.getView().updateView("profitestimate");
        this.getView().updateView("outestimate");
        this.getView().updateView("inestimate");
    }

    /**
     * 获取项目下 对应阶段 和 预算来源的总预算
     *
     * @param inOrOut 入账或出账
     */
    private DynamicObject getBudget(String inOrOut) {
        // Returns the first valid budget bill of the project for a fixed budget stage and the
        // given source type. It returns null when there is no project, no such stage, or no
        // matching bill.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");   // 项目
        QFilter[] numberFilter = {new QFilter("number", "=", BudgetStageEnum.PREINSTALL_2.getValue())};
        // The stage is looked up by enum number on every call, so each of setEstimate,
        // compareIndexAndUpdate and click costs two queries per direction.
        DynamicObject[] budgetstages = BusinessDataServiceHelper.load("pmbs_budgetstage", "id", numberFilter);
        if (null != budgetstages && budgetstages.length > 0 && null != project) {
            DynamicObject budgetstage = budgetstages[0];

            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isvalid = new QFilter("isvalid", "=", Boolean.TRUE);
            QFilter budget = new QFilter("budgetstage", "=", budgetstage.getPkValue());
            QFilter out = new QFilter("sourcetype", "=", inOrOut);
            QFilter[] filters = {proFilter, isvalid, budget, out};
            // Only totalamount is loaded, plus the primary key that click uses to open the bill.
            DynamicObject[] budgetBills = BusinessDataServiceHelper.load("pmas_budget", "totalamount", filters);
            if (null != budgetBills && budgetBills.length > 0) {
                return budgetBills[0];
            }
        }
        return null;
    }

    /**
     * 设置项目弹性域的值
     *
     */
    private void setProjectFlexValue() {
        // The project name field and the category label serve as the clickable project area.
        // Without a project, they show the localized placeholder texts for "project name" and
        // "project category".
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");   // 项目
        Label kindlabel = this.getControl("projectkind");
        if (null != project) {
            this.getModel().setValue("projectname", project.getString("name"));
            DynamicObject kind = project.getDynamicObject("group");    //项目分类
            if (null != kind) {
                // A project without a category leaves the label text unchanged.
                kindlabel.setText(kind.getString("name"));
            }

        } else {
            kindlabel.setText(ResManager.loadKDString("项目分类", "FeasReportBillPlugin_2", "pmgt-pmfs-formplugin", new Object[0]));
            this.getModel().setValue("projectname", ResManager.loadKDString("项目名称", "FeasReportBillPlugin_1", "pmgt-pmfs-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches on the clicked control's key. Every branch needs a project, and clicks
        // without one do nothing.
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // One parameter map is shared by the branches and filled step by step before being turned
        // into a show parameter.
        HashMap<String, Object> map = new HashMap<>(16);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");   // 项目
        // Opens the project board, but only after checks on the project's first approval record.
        if (null != project && (StringUtils.equals(key, "projectname") || StringUtils.equals(key, "projectflex"))) {
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            String properties = String.join(",", "id", "prostatus", "needapproval", "approvalstatus",
                    "isreport", "repaudstatus", "prostatus");
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", properties, new QFilter[]{proFilter});
            if (null != proApps && proApps.length > 0) {
                DynamicObject proApp = proApps[0];
                boolean needApproval = proApp.getBoolean("needapproval");    // 是否需要审批
                String approvalStatus = proApp.getString("approvalstatus");  // 审批状态
                // If approval is required and the status is not "pass", the board is refused.
                if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("核准通过后，才能查看项目看板。", "FeasReportBillPlugin_20", "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }
                DynamicObject proStatus = proApp.getDynamicObject("prostatus");    // 项目状态
                // Without a project status, or when the status is the failed-approval status,
                // there is no board to show.
                if (proStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("项目立项审核未通过，无项目看板。", "FeasReportBillPlugin_21", "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }
                if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
                    this.getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。", "FeasReportBillPlugin_21", "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }
                // The board receives the approval record's key, not the project key.
                Map<Object, Object> customMap = new HashMap<>(16);
                customMap.put("proAppId", proApp.getPkValue());
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        } else if ((StringUtils.equals(key, "task") || StringUtils.equals(key, "taskflex")) && null != project) {
            // 查看可研估算计划任务，传递组织跟项目，打开项目计划或项目计划监控列表
            DynamicObject projectKind = project.getDynamicObject("group");    // 项目分类
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");           // 责任组织
            // Nothing opens when the project has no category or the bill has no responsible
            // organization.
            if (projectKind != null && org != null) {
                String billstatus = (String) this.getModel().getValue("billstatus");
                // Bills past temporary save always go to the plan monitor list. Only
                // temporary-saved bills with a task count of 0 may open or create a plan.
                if (StringUtils.equals(billstatus, StatusEnum.TEMPSAVE.getValue())) {
                    // 保存状态且计划任务数为0时，如果存在未审核的项目计划单据，打开该单据
                    // 否则有已审核的项目计划则查看项目计划监控，都没有则新增项目计划
                    int taskNumbers = (Integer) this.getModel().getValue("tasknumbers");
                    if (taskNumbers == 0) {
                        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
                        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                        // Plans not yet audited, newest version first. The first one found is
                        // opened for editing.
                        DynamicObject[] masterplans = BusinessDataServiceHelper.load("pmpt_masterplan", "majortype", new QFilter[]{proFilter, statusFilter}, "version desc");
                        if (masterplans.length > 0) {
                            DynamicObject projectPlan = masterplans[0];
                            DynamicObject majorType = projectPlan.getDynamicObject("majortype"); // 项目类型
                            // Assumes the plan has a major type. Its number decides whether the
                            // master plan or the special plan form opens.
                            String number = majorType.getString("number");
                            map.put("pkId", projectPlan.getPkValue().toString());

                            if (StringUtils.equals(number, "MASTERPLAN_S")) {// 判断是否为总体计划
                                Map<String, Object> permObj = ProjectPermissionHelper.getPermObj("pmpt_masterplan", "modify");
                                // An empty permission map is treated as lacking modify rights, and
                                // the form is not opened.
                                if (permObj.isEmpty()) {
                                    this.getView().showTipNotification(ResManager.loadKDString("无修改“项目计划”的权限，请与项目经理联系。", "FeasReportBillPlugin_22", "pmgt-pmfs-formplugin", new Object[0]));
                                    return;
                                } else {
                                    map.put("formId", "pmpt_masterplan");
                                }
                            } else {// 专项计划（可研）
                                Map<String, Object> permObj = ProjectPermissionHelper.getPermObj("pmpt_specialplan", "modify");
                                if (permObj.isEmpty()) {
                                    this.getView().showTipNotification(ResManager.loadKDString("无修改“项目计划”的权限，请与项目经理联系。", "FeasReportBillPlugin_22", "pmgt-pmfs-formplugin", new Object[0]));
                                    return;
                                }
                                map.put("formId", "pmpt_specialplan");
                            }
                            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                            showParameter.setStatus(OperationStatus.EDIT);
                            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(showParameter);
                        } else {
                            // With no unaudited plan, an audited plan sends the user to the
                            // monitor list. With none at all, a new master plan is offered.
                            statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                            masterplans = BusinessDataServiceHelper.load("pmpt_masterplan", "majortype", new QFilter[]{proFilter, statusFilter}, "version desc");
                            if (masterplans.length > 0) {
                                // 项目上已存在项目计划，直接查看项目计划监测
                                viewProplanMonitorForm(map, project, org);
                            } else {
                                Map<String, Object> permObj = ProjectPermissionHelper.getPermObj("pmpt_masterplan", "new");
                                if (permObj.isEmpty()) {
                                    this.getView().showTipNotification(ResManager.loadKDString("无新增“项目计划”的权限，请联系项目经理。", "FeasReportBillPlugin_23", "pmgt-pmfs-formplugin", new Object[0]));
                                    return;
                                }
                                // 判断项目日历是否已经设置
                                // 该项目下有项目日历，或 版本为default的项目（项目集）日历
                                QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                                // A new master plan needs a non-individualized calendar set either
                                // for this project or with version "default". Otherwise creation
                                // is refused.
                                QFilter isIndividuationFilter = new QFilter("isindividuation", "=", "0");
                                DynamicObject projWorkCal = BusinessDataServiceHelper.loadSingle("pmpt_projworkcalendarset", "", new QFilter[]{projectFilter, isIndividuationFilter});
                                if (projWorkCal == null) {
                                    QFilter defaultVersionFilter = new QFilter("version", "=", "default");
                                    projWorkCal = BusinessDataServiceHelper.loadSingle("pmpt_projworkcalendarset", "", new QFilter[]{defaultVersionFilter, isIndividuationFilter});
                                    if (projWorkCal == null) {
                                        this.getView().showTipNotification(ResManager.loadKDString("项目日历未设置，且无默认项目日历。", "FeasReportBillPlugin_24", "pmgt-pmfs-formplugin", new Object[0]));
                                        return;
                                    }
                                }
                                // 新增 项目计划（总体计划）
                                map.put("projectId", project.getPkValue().toString());
                                map.put("formId", "pmpt_masterplan");
                                map.put("orgId", org.getPkValue().toString());
                                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                                showParameter.setStatus(OperationStatus.ADDNEW);
                                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                this.getView().showForm(showParameter);
                            }
                        }
                    } else {
                        // 打开项目计划监控列表
                        viewProplanMonitorForm(map, project, org);
                    }
                } else {
                    // 打开项目计划监控列表
                    viewProplanMonitorForm(map, project, org);
                }
            }
        } else if ((StringUtils.equals(key, "result") || StringUtils.equals(key, "resultflex")) && null != project) {
            // 打开项目结果跟踪表单，传入组织和项目
            DynamicObject projectKind = project.getDynamicObject("group");    //取当前单据项目中的业务归属
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");           // 责任组织
            // Opens result tracking with the org and project ids. The whole map, formId included,
            // is also set as custom params.
            if (projectKind != null && org != null) {
                map.put("orgId", org.getPkValue().toString());
                map.put("proId", project.getPkValue().toString());
                map.put("formId", "pmpt_proresulttrack");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);

                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParams(map);
                this.getView().showForm(showParameter);
            }
        } else if ((StringUtils.equals(key, "outestimatelabel") || StringUtils.equals(key, "outflex")) && null != project) {
            // 查看估算费用，根据项目直接定位到出账预算单单据
            DynamicObject outbudget = getBudget(BudgetSourceTypeEnum.OUT.getValue());
            // Nothing opens when getBudget finds no matching outflow budget bill.
            if (null != outbudget) {
                map.put("formId", "pmas_outbudget");
                map.put("pkId", outbudget.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        } else if ((StringUtils.equals(key, "inestimatelabel") || StringUtils.equals(key, "inflex")) && null != project) {
            // 查看预计投资收益，根据项目直接定位到入账预算单单据
            DynamicObject inbudget = getBudget(BudgetSourceTypeEnum.IN.getValue());
            // Same as the outflow case, using the inflow budget bill and its form.
            if (null != inbudget) {
                map.put("formId", "pmas_inbudget");
                map.put("pkId", inbudget.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 打开项目计划监控列表
     */
    protected void viewProplanMonitorForm(HashMap<String, Object> map, DynamicObject project, DynamicObject org) {
        // Writes into the caller's map, so any keys already put by click are sent along as custom
        // params.
        map.put("orgId", org.getPkValue().toString());
        map.put("proId", project.getPkValue().toString());
        map.put("majortypefilter", "true");
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpt_proplanmonitor", false, 2, false);
        // 指定 查看项目计划监控tpl列表
        listShowParameter.setBillFormId("pmpt_proplanmonitor");
        // The list is opened on the monitor template form while its bill form id stays
        // pmpt_proplanmonitor. The majortypefilter flag is passed to it as a string.
        listShowParameter.setFormId("pmpt_proplanmonitortpl");
        listShowParameter.setCustomParams(map);
        listShowParameter.setStatus(OperationStatus.VIEW);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }
}
