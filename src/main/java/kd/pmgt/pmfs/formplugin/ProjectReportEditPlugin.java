/*
 * Drives the edit form of a project report. Selecting a self-research number or a project copies
 * fields, fund-source rows and index rows from the linked approval, application or self-research
 * record, and from the latest audited report for the same project. When a filled project or
 * self-research number is replaced, the user must confirm first. The previous id is kept in the
 * page cache so confirmCallBack can put it back, and a page-cache flag lets a self-research change
 * set the project without a second prompt. Warn lights come from comparing each declared value
 * with the standard and excellent thresholds of the project kind's control setting.
 */
package kd.pmgt.pmfs.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.IndexWarnLightEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsFormPlugin;

/**
 * Registers itself as the F7 select listener for both reference fields, so beforeF7Select narrows
 * their pick lists to the current org.
 */
public class ProjectReportEditPlugin extends AbstractPmfsFormPlugin implements BeforeF7SelectListener {
    // 项目立项
    private static final String PROJECT_APPROVAL = "pmas_proappf7";
    // 立项申请
    private static final String APPROVAL_APPLY = "pmas_approval_apply_f7";
    // 按钮 ：查看最新指标信息
    private static final String OPERATE_VIEWLATESTINDICATOR = "viewlatestincicator";
    // 旧的项目ID
    private static final String OLD_PROJECT_VALUE_CACHE = "oldProjectValue";
    // 旧的自研编号id
    private static final String OLD_SELF_RESEARCH_CACHE = "oldSelfResearch";

    // 是否是自研编号修改触发的项目数据改变
    private final static String IS_SELF_RESEARCH_CACHE = "isSelfResearch";
    /**
     * Callback ids that tie each confirmation dialog opened in propertyChanged to its branch in
     * confirmCallBack; the two strings must stay distinct.
     */
    private static final String SELF_RESEARCH_CALLBACK = "selfResearchCallBack";
    private static final String PROJECT_CALLBACK = "projectCallBack";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the org to the company of the current user's org; if the lookup returns an
        // empty map, the raw org id from the request context is kept.
        long orgId = RequestContext.get().getOrgId();
        Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        // getCompanyByOrg returns a map, and only its "id" entry is read here.
        if (mapOrg.size() > 0) {
            orgId = (Long) mapOrg.get("id");
        }
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both reference fields get the same select listener, and each gets its own view-detail
        // handler.
        BasedataEdit selfResearch = this.getControl("selfreserch");
        selfResearch.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        project.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling the default detail view and opening a custom one lets a project id open
            // whichever bill type actually holds it.
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(buildShowProject(beforeF7ViewDetailEvent.getPkId()));
        });
        selfResearch.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            // Self-research records open through buildShowSelf, read-only in a new main tab.
            this.getView().showForm(buildShowSelf(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * 查看项目单据
     *
     * @param pkId 项目单据主键
     * @return 单据展示参数
     */
    private FormShowParameter buildShowProject(Object pkId) {
        // The application bill type is checked first, so an id found in both tables opens as an
        // application. If neither table has the id, the parameter carries only the tab style and
        // view status.
        boolean existApply = QueryServiceHelper.exists("pmas_approval_apply", pkId);
        boolean existApproval = QueryServiceHelper.exists("pmas_pro_approval", pkId);
        BillShowParameter showParameter = new BillShowParameter();
        if (existApply) {
            showParameter.setPkId(pkId);
            showParameter.setFormId("pmas_approval_apply");
        } else if (existApproval) {
            showParameter.setPkId(pkId);
            showParameter.setFormId("pmas_pro_approval");
        }
        // Both branches share these settings, so the bill always opens read-only in a new main
        // tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 查看自研单据
     *
     * @param pkId 自研单据主键
     * @return 单据展示参数
     */
    private FormShowParameter buildShowSelf(Object pkId) {
        // Only the pmfs_selfresearch table is checked; if the id is absent, no form id or primary
        // key is set on the parameter.
        boolean existSelf = QueryServiceHelper.exists("pmfs_selfresearch", pkId);
        BillShowParameter showParameter = new BillShowParameter();
        if (existSelf) {
            showParameter.setPkId(pkId);
            showParameter.setFormId("pmfs_selfresearch");
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // Filters are appended to the list parameter's existing QFilter list, so they stack with
        // any filters the base class or form already added.
        String propertyName = event.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        switch (propertyName) {
            // 关联项目
            case "project":
                String projectSource = (String) this.getModel().getValue("projectsource");
                // With no org chosen, no filter is added and the full list is shown.
                if (org != null) {
                    // The project source value decides which bill type the project picker lists
                    // and which field names to filter on: org/billstatus for approvals,
                    // company/status for applications.
                    if (StringUtils.equals(PROJECT_APPROVAL, projectSource)) {
                        qFilters.add(new QFilter("org", "=", org.getPkValue()));
                        qFilters.add(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                        List<String> excludeStatusIds = new ArrayList<>();
                        excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
                        excludeStatusIds.add(ProjectStatusEnum.FINANCIAL_CLOSE.getId());
                        excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
                        excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
                        qFilters.add(new QFilter("prostatus", "not in", stringArrToLongArr(excludeStatusIds.toArray(new String[excludeStatusIds.size()]))));
                        qFilters.add(new QFilter("prostatus", "!=", 0));
                    } else if (StringUtils.equals(APPROVAL_APPLY, projectSource)) {
                        qFilters.add(new QFilter("company", "=", org.getPkValue()));
                        qFilters.add(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
                        // Applications already marked as copies are left out of the pick list.
                        qFilters.add(new QFilter("iscopypro", "=", Boolean.FALSE));
                    }
                }
                break;
            // 自研编号
            case "selfreserch":
                if (org != null) {
                    // Self-research numbers are limited to the same org and to those whose
                    // isreport flag is false.
                    qFilters.add(new QFilter("org", "=", org.getPkValue()));
                    qFilters.add(new QFilter("isreport", "=", Boolean.FALSE));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 字符数组转化为Long数组
     *
     * @param stringArr 字符数组
     * @return Long数组，无法转换的元素为null；入参为空时返回null
     */
    public static Long[] stringArrToLongArr(String[] stringArr) {
        // Returns null, not an empty array, for a null or zero-length input.
        Long[] longArr = null;
        if (stringArr != null && stringArr.length >= 1) {
            longArr = new Long[stringArr.length];
            for (int i = 0; i < longArr.length; i++) {
                try {
                    // Each element is parsed on its own, so one bad entry does not stop the loop.
                    // For example, {"12", "x"} gives {12L, null}.
                    longArr[i] = Long.valueOf(stringArr[i]);
                } catch (NumberFormatException e) {
                    longArr[i] = null;
                }
            }
        }
        return longArr;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // When a confirmation closes, the model already holds the new value the user picked. Yes
        // applies it, and any other answer restores the cached old id.
        if (StringUtils.equals(PROJECT_CALLBACK, callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject newValue = (DynamicObject) this.getModel().getValue("project");
                String projectSource = (String) this.getModel().getValue("projectsource");
                // The project and source are read from the model because the change event that
                // opened the dialog is gone by now.
                this.updateProjectData(projectSource, newValue);
            } else {
                // The cache entry is always written in propertyChanged just before the project
                // confirm dialog, so it is present when this branch runs.
                long oldProjectId = Long.parseLong(getView().getPageCache().get(OLD_PROJECT_VALUE_CACHE));
                // The old id is restored between beginInit and endInit, so the framework treats it
                // as initialization and does not fire propertyChanged again, which would reopen
                // the dialog.
                this.getModel().beginInit();
                this.getModel().setValue("project", oldProjectId);
                this.getModel().endInit();
                this.getView().updateView("project");
            }
        } else if (StringUtils.equals(SELF_RESEARCH_CALLBACK, callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // 标记项目变更由自研编号触发，不再弹出确认
                getPageCache().put(IS_SELF_RESEARCH_CACHE, "true");
                DynamicObject newValue = (DynamicObject) this.getModel().getValue("selfreserch");
                if (newValue != null) {
                    DynamicObject selfResearch = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(), EntityMetadataCache.getDataEntityType("pmfs_selfresearch"));
                    // projectsource is set before project. Its change event clears the old project
                    // data through deleteProjectData, and then the project change refills the form
                    // from the new record.
                    this.getModel().setValue("projectsource", selfResearch.getString("projectsource"));
                    this.getModel().setValue("project", selfResearch.getDynamicObject("project"));
                } else {
                    this.getModel().setValue("projectsource", null);
                }
                // propertyChanged already removes this flag when it reads it. Removing it again
                // here ensures it does not survive if project did not actually change.
                getPageCache().remove(IS_SELF_RESEARCH_CACHE);
            } else {
                Long oldSelfResearchId = Long.parseLong(getView().getPageCache().get(OLD_SELF_RESEARCH_CACHE));
                this.getModel().beginInit();
                // The old self-research id goes back in silently, like the project restore above.
                // isself is then set outside init so its change is processed normally.
                this.getModel().setValue("selfreserch", oldSelfResearchId);
                this.getModel().endInit();
                this.getModel().setValue("isself", true);
                this.getView().updateView("selfreserch");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read, which assumes a single-row, single-value
        // change for these fields.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        switch (name) {
            case "project":
                String projectSource = (String) this.getModel().getValue("projectsource");
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                // The flag is read and removed right away, so it only affects this one project
                // change.
                String isSelfResearch = this.getPageCache().get(IS_SELF_RESEARCH_CACHE);
                this.getPageCache().remove(IS_SELF_RESEARCH_CACHE);
                // A confirmation is needed only when a project was already filled and the change
                // was not started by a self-research number. A first selection, or a clear from
                // null, applies at once.
                if (oldValue != null && isSelfResearch == null) {
                    // The old primary key is kept as a string so confirmCallBack can parse it back
                    // and restore it on Cancel.
                    this.getView().getPageCache().put(OLD_PROJECT_VALUE_CACHE, oldValue.getPkValue().toString());
                    this.getView().showConfirm(ResManager.loadKDString("切换项目将清除所有信息，请确认是否继续？", "ProjectReportEditPlugin_10", "pmgt-pmfs-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(PROJECT_CALLBACK));
                } else {
                    this.updateProjectData(projectSource, newValue);
                }
                break;
            case "projectsource":
                // Changing the source clears everything copied from the project, because the
                // current project may come from the other bill type.
                this.deleteProjectData();
                break;
            case "selfreserch":
                DynamicObject newSelfResearch = (DynamicObject) changeData.getNewValue();
                DynamicObject oldSelfResearch = (DynamicObject) changeData.getOldValue();
                // Selecting a self-research number on an empty field fills the form at once.
                // Replacing an existing one asks for confirmation first, and the new value stays
                // in the model until the answer comes.
                if (oldSelfResearch == null) {
                    if (newSelfResearch != null) {
                        // The full self-research record is loaded to read its projectsource and
                        // project. Setting them here runs the projectsource and project branches
                        // of this method in turn.
                        DynamicObject selfResearch = BusinessDataServiceHelper.loadSingle(newSelfResearch.getPkValue(), EntityMetadataCache.getDataEntityType("pmfs_selfresearch"));
                        this.getModel().setValue("projectsource", selfResearch.getString("projectsource"));
                        this.getModel().setValue("project", selfResearch.getDynamicObject("project"));
                        // 带入相对应的机构
                        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                        // The four assessment org fields default to the one audited, enabled
                        // supplier whose internal company is the form's org. If there is no such
                        // supplier, they stay as they were.
                        QFilter qFilter = new QFilter("internal_company", "=", org.getPkValue());
                        qFilter.and("status", "=", StatusEnum.CHECKED.getValue());
                        qFilter.and("enable", "=", EnableEnum.ENABLE.getValue());
                        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[]{qFilter});
                        if (supplier != null) {
                            long supplierId = supplier.getLong("id");
                            this.getModel().setValue("feasreportorg", supplierId);
                            this.getModel().setValue("riskcontrolorg", supplierId);
                            this.getModel().setValue("legalproposalorg", supplierId);
                            this.getModel().setValue("fulfilreportorg", supplierId);
                        }
                    } else {
                        // Clearing a self-research number from an empty state also clears the
                        // project, its source and the four assessment org fields.
                        this.getModel().setValue("project", null);
                        this.getModel().setValue("projectsource", null);
                        this.getModel().setValue("feasreportorg", null);
                        this.getModel().setValue("riskcontrolorg", null);
                        this.getModel().setValue("legalproposalorg", null);
                        this.getModel().setValue("fulfilreportorg", null);
                    }
                } else {
                    // The old self-research id is cached so a Cancel in confirmCallBack can put it
                    // back.
                    getView().getPageCache().put(OLD_SELF_RESEARCH_CACHE, oldSelfResearch.getPkValue().toString());
                    this.getView().showConfirm(ResManager.loadKDString("切换自研编号将清除所有信息。请确认是否继续？", "ProjectReportEditPlugin_11", "pmgt-pmfs-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(SELF_RESEARCH_CALLBACK));
                }
                break;
            case "declarevalue":
                // 申报值
                BigDecimal declareValue = (BigDecimal) changeData.getNewValue();
                // The declared value belongs to the entry row that currently has focus, so the
                // warn light is written to that same row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("indexentry");
                DynamicObject indexName = (DynamicObject) this.getModel().getValue("indexname", rowIndex);
                if (indexName == null) return;
                DynamicObject projectKind = (DynamicObject) this.getModel().getValue("projectkind");
                if (projectKind == null) return;
                DynamicObject kindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id", new QFilter[]{new QFilter("projectkind", "=", projectKind.getPkValue())});
                if (kindControlSetting == null) return;
                kindControlSetting = BusinessDataServiceHelper.loadSingle(kindControlSetting.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
                DynamicObjectCollection settingIndexEntries = kindControlSetting.getDynamicObjectCollection("indexentry");
                if (settingIndexEntries.size() > 0) {
                    for (DynamicObject settingIndexEntry : settingIndexEntries) {
                        DynamicObject settingIndexName = settingIndexEntry.getDynamicObject("indexname");
                        // Entries are matched by primary key of the index. If several setting rows
                        // name the same index, each match writes the light in turn and the last
                        // one wins.
                        if (settingIndexName != null && settingIndexName.getPkValue().equals(indexName.getPkValue())) {
                            BigDecimal standard = settingIndexEntry.getBigDecimal("standardindex");
                            BigDecimal excellent = settingIndexEntry.getBigDecimal("excellentindex");
                            String indexWarnLight = getIndexWarnLight(standard, declareValue, excellent);
                            // A null result means no threshold applied, so the row's current light
                            // is left unchanged.
                            if (indexWarnLight != null) {
                                this.getModel().setValue("indexwarnlight", indexWarnLight, rowIndex);
                            }
                        }
                    }
                }
                break;
            case "projectkind":
                DynamicObject kind = (DynamicObject) changeData.getNewValue();
                // Clearing the project kind leaves the existing index rows as they are; only a
                // non-null kind rebuilds them.
                if (kind != null) {
                    DynamicObject newKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id", new QFilter[]{new QFilter("projectkind", "=", kind.getPkValue())});
                    newKindControlSetting = newKindControlSetting == null ? null : BusinessDataServiceHelper.loadSingle(newKindControlSetting.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
                    // A missing setting is treated as an empty entry list, so the rows are still
                    // cleared and none are added.
                    DynamicObjectCollection newKindIndexEntries = newKindControlSetting == null ? new DynamicObjectCollection() : newKindControlSetting.getDynamicObjectCollection("indexentry");
                    //删除行
                    this.getModel().deleteEntryData("indexentry");
                    if (newKindIndexEntries.size() > 0) {
                        DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");
                        for (DynamicObject settingIndexEntry : newKindIndexEntries) {
                            // New rows are built straight on the entry collection and then pushed
                            // with updateEntryCache and updateView. This avoids createNewEntryRow
                            // and its per-row change events.
                            DynamicObject entry = new DynamicObject(indexEntry.getDynamicObjectType());
                            entry.set("indexname", settingIndexEntry.get("indexname"));
                            entry.set("declarevalue", 0);
                            indexEntry.add(entry);
                        }
                        this.getModel().updateEntryCache(indexEntry);
                        this.getView().updateView("indexentry");
                    }
                }
                break;
            default:
                break;

        }

    }

    /**
     * 删除项目数据
     */
    protected void deleteProjectData() {
        // The current source is only passed on; with a null project, updateProjectData just clears
        // the entries and fields.
        String projectSource = (String) this.getModel().getValue("projectsource");
        this.updateProjectData(projectSource, null);
    }

    /**
     * 更新项目数据
     *
     * @param projectSource 项目来源
     * @param newValue      选中的项目
     */
    private void updateProjectData(String projectSource, DynamicObject newValue) {
        // A null project clears the entries and project fields instead of loading anything.
        if (newValue != null) {
            if (StringUtils.equals(PROJECT_APPROVAL, projectSource)) {
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmas_pro_approval"));

                this.getModel().setValue("projectname", projectApproval.getString("billname"));
                this.getModel().setValue("reportorg", projectApproval.getDynamicObject("org"));
                this.getModel().setValue("projectkind", projectApproval.getDynamicObject("kind"));
                this.getModel().setValue("investdirection", projectApproval.getString("investdirection"));
                this.getModel().setValue("industrykind", projectApproval.getDynamicObject("industrykind"));
                this.getModel().setValue("industry", projectApproval.getDynamicObject("industry"));
                this.getModel().setValue("proregion", projectApproval.getString("projectarea"));
                this.getModel().setValue("projectcurrency", projectApproval.getDynamicObject("currencyfield"));
                this.getModel().setValue("totalamount", projectApproval.getBigDecimal("projcetbugamt"));
                this.getModel().setValue("annualamount", projectApproval.getBigDecimal("proyearbudgetamt"));
                this.getModel().setValue("projectorg", projectApproval.getDynamicObject("syscreateorg"));
                this.getModel().setValue("implementorg", projectApproval.getDynamicObject("department"));
                this.getModel().setValue("proleader", projectApproval.getDynamicObject("proleader"));
                this.getModel().setValue("leaderconttype", projectApproval.getString("leaderconttype"));
                this.getModel().setValue("iscopypro", projectApproval.getBoolean("iscopypro"));
                this.getModel().setValue("copytype", projectApproval.getString("copytype"));
                this.getModel().setValue("isprovincialpro", projectApproval.getBoolean("isprovincialpro"));
                this.getModel().setValue("isspecialpro", projectApproval.getBoolean("isspecialpro"));
                this.getModel().setValue("isplanpro", projectApproval.getBoolean("isplanpro"));
                this.getModel().setValue("introduction", projectApproval.getString("description"));
                this.getModel().setValue("background", projectApproval.getString("procondition"));
                this.getModel().setValue("purpose", projectApproval.getString("purpose"));
                // 投资周期自动算
                Date planBeginDate = projectApproval.getDate("planbegindate");
                Date planEndDate = projectApproval.getDate("planenddate");
                // The period is computed only when both plan dates exist. Otherwise investperiod
                // keeps its current value.
                if (planBeginDate != null && planEndDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(planBeginDate);
                    int startYear = calendar.get(Calendar.YEAR);
                    // 月份从0开始
                    int startMonth = calendar.get(Calendar.MONTH) + 1;
                    int startDay = calendar.get(Calendar.DATE);
                    // The calendar is cleared before reuse so no field from the begin date carries
                    // over to the end date.
                    calendar.clear();
                    calendar.setTime(planEndDate);
                    int endYear = calendar.get(Calendar.YEAR);
                    int endMonth = calendar.get(Calendar.MONTH) + 1;
                    int endDay = calendar.get(Calendar.DATE);
                    // Any extra days in the same calendar month round up to a whole month. For
                    // example, 10 Mar 2020 to 15 Mar 2022 becomes end month 4, which gives 2 years
                    // 1 month.
                    if (endMonth == startMonth && endDay > startDay) {
                        endMonth += 1;
                    }
                    // An end month earlier than the start month borrows a year. For example, May
                    // 2020 to Feb 2022 gives end month 14 and end year 2021, which is 1 year 9
                    // months.
                    if (endMonth < startMonth) {
                        endMonth += 12;
                        endYear -= 1;
                    }
                    // The localized pattern gets the year difference as argument 1 and the month
                    // difference as argument 2.
                    this.getModel().setValue("investperiod", String.format(ResManager.loadKDString("%1$s年%2$s月", "ProjectReportEditPlugin_1", "pmgt-pmfs-formplugin", new Object[]{}), endYear - startYear, endMonth - startMonth));
                }
                // 资金来源分录
                DynamicObjectCollection fundSourceEntry = projectApproval.getDynamicObjectCollection("fundsourceentry");
                // 清除分录数据
                this.getModel().deleteEntryData("sourceentry");
                // 带入数据
                if (fundSourceEntry.size() > 0) {
                    // One sourceentry row is created for each approval fund-source row, copying
                    // the stored scale as it is.
                    for (int i = 0; i < fundSourceEntry.size(); i++) {
                        DynamicObject fundSource = fundSourceEntry.get(i);
                        int newEntryRow = this.getModel().createNewEntryRow("sourceentry");
                        this.getModel().setValue("currency", fundSource.get("currency"), newEntryRow);
                        this.getModel().setValue("entrytotalamount", fundSource.get("sumamount"), newEntryRow);
                        this.getModel().setValue("entryannualamt", fundSource.get("amount"), newEntryRow);
                        this.getModel().setValue("captialform", fundSource.get("formofinvest"), newEntryRow);
                        this.getModel().setValue("fundsourcetype", fundSource.get("sourcetype"), newEntryRow);
                        this.getModel().setValue("entryremark", fundSource.get("funddescription"), newEntryRow);
                        this.getModel().setValue("entryscale", fundSource.getBigDecimal("scale"), newEntryRow);
                    }
                }
            } else if (StringUtils.equals(APPROVAL_APPLY, projectSource)) {
                DynamicObject projectApply = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(),
                        EntityMetadataCache.getDataEntityType("pmas_approval_apply"));
                // The application bill uses different field names (company, group) for the same
                // targets as the approval branch. It also carries its own investperiod text and
                // projectrisk, so no dates are computed here.
                this.getModel().setValue("projectname", projectApply.getString("billname"));
                this.getModel().setValue("reportorg", projectApply.getDynamicObject("company"));
                this.getModel().setValue("projectkind", projectApply.getDynamicObject("group"));
                this.getModel().setValue("investdirection", projectApply.getString("investdirection"));
                this.getModel().setValue("industrykind", projectApply.getDynamicObject("industrykind"));
                this.getModel().setValue("investperiod", projectApply.getString("investperiod"));
                this.getModel().setValue("industry", projectApply.getDynamicObject("industry"));
                this.getModel().setValue("proregion", projectApply.getString("proregion"));
                this.getModel().setValue("projectcurrency", projectApply.getDynamicObject("projectcurrency"));
                this.getModel().setValue("totalamount", projectApply.getBigDecimal("totalamount"));
                this.getModel().setValue("annualamount", projectApply.getBigDecimal("annualamount"));
                this.getModel().setValue("projectorg", projectApply.getDynamicObject("projectorg"));
                this.getModel().setValue("implementorg", projectApply.getDynamicObject("implementorg"));
                this.getModel().setValue("proleader", projectApply.getDynamicObject("proleader"));
                this.getModel().setValue("leaderconttype", projectApply.getString("leaderconttype"));
                this.getModel().setValue("iscopypro", projectApply.getBoolean("iscopypro"));
                this.getModel().setValue("copytype", projectApply.getString("copytype"));
                this.getModel().setValue("isprovincialpro", projectApply.getBoolean("isprovincialpro"));
                this.getModel().setValue("isspecialpro", projectApply.getBoolean("isspecialpro"));
                this.getModel().setValue("isplanpro", projectApply.getBoolean("isplanpro"));
                this.getModel().setValue("introduction", projectApply.getString("introduction"));
                this.getModel().setValue("background", projectApply.getString("background"));
                this.getModel().setValue("purpose", projectApply.getString("purpose"));
                this.getModel().setValue("projectrisk", projectApply.getString("projectrisk"));
                // 资金来源分录
                DynamicObjectCollection fundSourceEntry = projectApply.getDynamicObjectCollection("sourceentry");
                // 清除分录数据
                this.getModel().deleteEntryData("sourceentry");
                // 带入数据
                if (fundSourceEntry.size() > 0) {
                    // The sum of all row totals is the base for each row's scale percentage.
                    BigDecimal entryTotalAmountSum = fundSourceEntry.stream().map(obj -> obj.getBigDecimal("entrytotalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    for (int i = 0; i < fundSourceEntry.size(); i++) {
                        DynamicObject fundSource = fundSourceEntry.get(i);
                        int newEntryRow = this.getModel().createNewEntryRow("sourceentry");
                        this.getModel().setValue("currency", fundSource.get("entrycurrency"), newEntryRow);
                        this.getModel().setValue("entryannualamt", fundSource.get("entryannualamt"), newEntryRow);
                        this.getModel().setValue("captialform", fundSource.get("entrycaptialform"), newEntryRow);
                        this.getModel().setValue("fundsourcetype", fundSource.get("entryfundresource"), newEntryRow);
                        this.getModel().setValue("entryremark", fundSource.get("entryremark"), newEntryRow);
                        BigDecimal totalAmount = fundSource.getBigDecimal("entrytotalamount");
                        this.getModel().setValue("entrytotalamount", totalAmount, newEntryRow);
                        // The scale is written only when both the row total and the sum are
                        // non-zero, which avoids dividing by zero. divide keeps the scale of the
                        // row total, so 1.00 / 3.00 gives 0.33, and times 100 gives 33.00.
                        if (totalAmount.compareTo(BigDecimal.ZERO) != 0 && entryTotalAmountSum.compareTo(BigDecimal.ZERO) != 0) {
                            this.getModel().setValue("entryscale", totalAmount.divide(entryTotalAmountSum, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100)), newEntryRow);
                        }
                    }
                }
            }
            // This runs for both sources. It copies index rows and assessment fields from the most
            // recently audited report of the same project, if one exists.
            QFilter projectFilter = new QFilter("project", "=", newValue.getPkValue());
            QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            // Reports are sorted by audit date descending, so element 0 is the latest. This first
            // load reads only auditdate, and the full report is loaded on the next line.
            DynamicObject[] projectReports = BusinessDataServiceHelper.load("pmfs_projectreport", "auditdate", new QFilter[]{projectFilter, billStatusFilter}, "auditdate desc");
            if (projectReports.length > 0) {
                DynamicObject projectReport = BusinessDataServiceHelper.loadSingle(projectReports[0].getPkValue(), EntityMetadataCache.getDataEntityType("pmfs_projectreport"));
                // Index rows come from the earlier report only when one exists. Otherwise the rows
                // built by the projectkind change are kept.
                this.getModel().deleteEntryData("indexentry");
                DynamicObjectCollection indexEntry = projectReport.getDynamicObjectCollection("indexentry");
                for (DynamicObject indexObject : indexEntry) {
                    int newEntryRow = this.getModel().createNewEntryRow("indexentry");
                    this.getModel().setValue("indexname", indexObject.getDynamicObject("indexname"), newEntryRow);
                    this.getModel().setValue("declarevalue", indexObject.getBigDecimal("declarevalue"), newEntryRow);
                }
                this.getModel().setValue("isself", projectReport.get("isself"));
                this.getModel().setValue("feasreportorg", projectReport.get("feasreportorg"));
                this.getModel().setValue("feasreportdate", projectReport.get("feasreportdate"));
                this.getModel().setValue("riskcontrolorg", projectReport.get("riskcontrolorg"));
                this.getModel().setValue("riskcontroldate", projectReport.get("riskcontroldate"));
                this.getModel().setValue("legalproposalorg", projectReport.get("legalproposalorg"));
                this.getModel().setValue("legalproposaldate", projectReport.get("legalproposaldate"));
                this.getModel().setValue("fulfilreportorg", projectReport.get("fulfilreportorg"));
                this.getModel().setValue("fulfilreportdate", projectReport.get("fulfilreportdate"));
                this.getModel().setValue("markresearch", projectReport.get("markresearch"));
                this.getModel().setValue("technicalresearch", projectReport.get("technicalresearch"));
                this.getModel().setValue("financialresearch", projectReport.get("financialresearch"));
                this.getModel().setValue("lawresearch", projectReport.get("lawresearch"));
                this.getModel().setValue("researchresult", projectReport.get("researchresult"));
            }

        } else {
            // With no project, both entry tables and every project-derived header field are
            // emptied. The assessment org and date fields copied from an earlier report are not
            // touched.
            this.getModel().deleteEntryData("sourceentry");
            this.getModel().deleteEntryData("indexentry");
            this.clearProjectFields();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 当前点击的操作标识
        String operateKey = args.getOperateKey();
        // The latest-indicator operation rebuilds the index rows to match the current kind setting
        // while keeping declared values for indexes that are still listed.
        if (StringUtils.equals(OPERATE_VIEWLATESTINDICATOR, operateKey)) {
            DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");
            DynamicObject projectKind = (DynamicObject) this.getModel().getValue("projectkind");
            if (projectKind == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjectReportEditPlugin_12", "pmgt-pmfs-formplugin", new Object[]{}));
                return;
            }
            DynamicObject kindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id", new QFilter[]{new QFilter("projectkind", "=", projectKind.getPkValue())});
            kindControlSetting = kindControlSetting == null ? null : BusinessDataServiceHelper.loadSingle(kindControlSetting.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObjectCollection settingIndexEntries = kindControlSetting == null ? new DynamicObjectCollection() : kindControlSetting.getDynamicObjectCollection("indexentry");
            // With no setting rows, the existing index rows stay but all their warn lights are
            // cleared.
            if (settingIndexEntries.size() == 0) {
                for (int i = 0; i < indexEntry.size(); i++) {
                    this.getModel().setValue("indexwarnlight", null, i);
                }
                this.getView().showTipNotification(ResManager.loadKDString("该项目分类未维护考量指标信息，无数据更新。", "ProjectReportEditPlugin_13", "pmgt-pmfs-formplugin", new Object[]{}));
                return;
            }
            // 指标及其申报值的键值对
            Map<Object, BigDecimal> valueMap = indexEntry.stream()
                    .filter(key -> key.getDynamicObject("indexname") != null)
                    .collect(Collectors.toMap(key -> key.getDynamicObject("indexname").getPkValue(),
                            value -> value.getBigDecimal("declarevalue"), (first, second) -> first));
            // All rows are replaced in the setting's order. Indexes not in the setting are
            // dropped, and new ones get a row with no declared value and no light.
            this.getModel().deleteEntryData("indexentry");
            for (DynamicObject settingIndex : settingIndexEntries) {
                DynamicObject settingIndexName = settingIndex.getDynamicObject("indexname");
                int newEntryRow = this.getModel().createNewEntryRow("indexentry");
                this.getModel().setValue("indexname", settingIndexName, newEntryRow);
                // A light is computed only for indexes that already had a declared value on the
                // form.
                if (settingIndexName != null && valueMap.containsKey(settingIndexName.getPkValue())) {
                    BigDecimal declareValue = valueMap.get(settingIndexName.getPkValue());
                    this.getModel().setValue("declarevalue", declareValue, newEntryRow);
                    BigDecimal standard = settingIndex.getBigDecimal("standardindex");
                    BigDecimal excellent = settingIndex.getBigDecimal("excellentindex");
                    String indexWarnLight = getIndexWarnLight(standard, declareValue, excellent);
                    if (indexWarnLight != null) {
                        this.getModel().setValue("indexwarnlight", indexWarnLight, newEntryRow);
                    }
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("最新指标信息已获取。", "ProjectReportEditPlugin_14", "pmgt-pmfs-formplugin", new Object[]{}));
        }
    }

    /**
     * 判定预警信息
     *
     * @param standard     标准指标
     * @param declareValue 申报值
     * @param excellent    优秀指标
     * @return 预警灯值，无法判定时为null
     */
    private String getIndexWarnLight(BigDecimal standard, BigDecimal declareValue, BigDecimal excellent) {
        String indexWarnLight = null;
        // The excellent check runs only when excellent is positive and above standard. It gives
        // pass at or above excellent and risk below it.
        if (excellent.compareTo(BigDecimal.ZERO) > 0 && excellent.compareTo(standard) > 0) {
            if (declareValue.compareTo(excellent) >= 0) {
                indexWarnLight = IndexWarnLightEnum.PASS.getValue();
            } else if (declareValue.compareTo(excellent) < 0) {
                indexWarnLight = IndexWarnLightEnum.RISK.getValue();
            }
        }
        // A positive standard then overrides the first result. For standard 60 and excellent 80, a
        // value of 90 stays pass, 70 becomes risk, and 50 becomes no-pass.
        if (standard.compareTo(BigDecimal.ZERO) > 0) {
            if (declareValue.compareTo(excellent) < 0 && declareValue.compareTo(standard) >= 0) {
                indexWarnLight = IndexWarnLightEnum.RISK.getValue();
            } else if (declareValue.compareTo(standard) < 0) {
                indexWarnLight = IndexWarnLightEnum.NO_PASS.getValue();
            } else if (indexWarnLight == null) {
                indexWarnLight = IndexWarnLightEnum.PASS.getValue();
            }
        }
        // Null comes back when neither threshold is positive, and callers then leave the row's
        // light unchanged.
        return indexWarnLight;
    }

    /**
     * 清除项目相关的字段
     */
    protected void clearProjectFields() {
        // These are the header fields filled by updateProjectData. Clearing projectkind also fires
        // its change branch, which does nothing for a null kind.
        this.getModel().setValue("projectname", null);
        this.getModel().setValue("reportorg", null);
        this.getModel().setValue("projectkind", null);
        this.getModel().setValue("investdirection", null);
        this.getModel().setValue("industrykind", null);
        this.getModel().setValue("industry", null);
        this.getModel().setValue("proregion", null);
        this.getModel().setValue("projectcurrency", null);
        this.getModel().setValue("totalamount", null);
        this.getModel().setValue("annualamount", null);
        this.getModel().setValue("projectorg", null);
        this.getModel().setValue("implementorg", null);
        this.getModel().setValue("proleader", null);
        this.getModel().setValue("leaderconttype", null);
        this.getModel().setValue("iscopypro", null);
        this.getModel().setValue("copytype", null);
        this.getModel().setValue("isprovincialpro", null);
        this.getModel().setValue("isspecialpro", null);
        this.getModel().setValue("isplanpro", null);
        this.getModel().setValue("introduction", null);
        this.getModel().setValue("background", null);
        this.getModel().setValue("purpose", null);
        // investperiod and projectrisk are cleared too, although only one of the two sources sets
        // projectrisk.
        this.getModel().setValue("investperiod", null);
        this.getModel().setValue("projectrisk", null);
    }

}
