/*
 * Runs the review bill form, where a reviewer gathers audited, latest feasibility report bills
 * (pmfs_newreportbill) into the card entry "listmodelentry", one card per project. Each card has
 * one "subentryentity" sub-card row, filled with estimates, declaration text and copied
 * attachments, plus "subindexentry" index rows. Adding is a two-step round trip: the addpro
 * operation opens a filtered list, and closedCallBack turns the picked bills into cards. When a
 * card's conclusion (proresult) changes, propertyChanged updates the card label, the approval
 * result and the report organisation, and setFeasibleResultPanel decides which sub-card fields
 * show. Deleting asks for confirmation first. The click, hyperlink and F7 handlers open related
 * project forms or narrow pickers.
 */
package kd.pmgt.pmfs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsBillPlugin;

/**
 * @Description 特殊立项审核插件
 */
public class MajorapprovalBillPlugin extends AbstractPmfsBillPlugin implements
        ClickListener, RowClickEventListener, HyperLinkClickListener,
        BeforeF7SelectListener {
    /**
     * Operation keys, also reused as callback ids: DELETEPRO routes the confirm dialog back into
     * confirmCallBack, and ADDPRO routes the list dialog's selection into closedCallBack.
     */
    private static final String DELETEPRO = "deletepro";
    private static final String ADDPRO = "addpro";
    /**
     * Hidden on every bind and shown again once a card row exists or is clicked.
     */
    private static final String INDEX_PANEL = "indexpanel";

    /**
     * Defaults the approval person to the signed-in user; the user id string is used as the
     * primary key of the basedata field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String userId = RequestContext.get().getUserId();
        this.getModel().setValue("approvalperson", userId);
    }

    /**
     * The five panels all share click(), which tells them apart by control key; the card entry
     * feeds row clicks and hyperlinks, and both basedata fields get their picker filters in
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container projectnamepanela = this.getControl("projectnamepanela");
        projectnamepanela.addClickListener(this);
        Container outestimatepanela = this.getControl("outestimatepanela");
        outestimatepanela.addClickListener(this);
        Container inestimatepanela = this.getControl("inestimatepanela");
        inestimatepanela.addClickListener(this);
        Container taskpanela = this.getControl("taskpanela");
        taskpanela.addClickListener(this);
        Container resultnumbepanela = this.getControl("resultnumbepanela");
        resultnumbepanela.addClickListener(this);

        CardEntry cardEntry = this.getControl("listmodelentry");
        cardEntry.addRowClickListener(this);
        cardEntry.addHyperClickListener(this);
        BasedataEdit reportOrg = this.getControl("reportorg");
        reportOrg.addBeforeF7SelectListener(this);
        BasedataEdit approvalPerson = this.getControl("approvalperson");
        approvalPerson.addBeforeF7SelectListener(this);
    }

    /**
     * Rebuilds display state after data load: index panel hidden, first card focused, the unsaved
     * "proname" text refilled from each card's project, and sub-card field visibility set from the
     * first card.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, INDEX_PANEL);
        CardEntry cardEntry = this.getControl("listmodelentry");
        // 默认焦点立项
        DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("listmodelentry");
        // Each card row is read as having a project here; "proname" is filled from that project's
        // name.
        if (proEntryCol != null && !proEntryCol.isEmpty()) {
            cardEntry.selectRows(0, true);
            for (DynamicObject proEntry : proEntryCol) {
                DynamicObject project = proEntry.getDynamicObject("project");
                proEntry.set("proname", project.getString("name"));
            }
        }

        // getEntryRowEntity returns null when there are no cards, so an empty bill keeps the index
        // panel hidden and skips the visibility setup.
        DynamicObject proEntry = this.getModel().getEntryRowEntity("listmodelentry", 0);
        if (null != proEntry) {
            DynamicObjectCollection subCardCol = proEntry.getDynamicObjectCollection("subentryentity");
            if (subCardCol != null && !subCardCol.isEmpty()) {
                DynamicObject subCardObject = subCardCol.get(0);
                // 设置隐藏可研建议结论和报组织字段
                setFeasibleResultPanel(subCardObject);
            }
            // 显示指标面板
            this.getView().setVisible(Boolean.TRUE, INDEX_PANEL);
        }
        // 刷新界面
        this.getView().updateView("listmodelentry");
    }

    /**
     * Keeps sub-card field visibility in step with whichever project card was clicked.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        int index = evt.getRow();
        // 子卡点击行索引为-1
        if (index < 0) {
            return;
        }
        // Only clicks on project cards refresh the panel; every card has exactly one sub-card row,
        // so that row's conclusion drives visibility.
        if (StringUtils.equals("listmodelentry", source.getKey())) {
            DynamicObject proEntry = this.getModel().getEntryRowEntity("listmodelentry", index);
            if (null != proEntry) {
                DynamicObjectCollection subCardCol = proEntry.getDynamicObjectCollection("subentryentity");
                if (subCardCol != null && !subCardCol.isEmpty()) {
                    DynamicObject subCardObject = subCardCol.get(0);
                    setFeasibleResultPanel(subCardObject);
                }
            }
            // 显示指标面板
            this.getView().setVisible(Boolean.TRUE, INDEX_PANEL);
        }
    }

    /**
     * Reacts to a conclusion change on the focused card's sub-card and keeps three values
     * consistent with it: the card label, the approval result and the report organisation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 可研建议结论变更之前的值
        Object oldValue = changeSet[0].getOldValue();
        if (StringUtils.equals(propertyName, "proresult")) {
            // The edited sub-card belongs to the project card that has focus, so the current row
            // index picks the parent card.
            int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
            DynamicObjectCollection proEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("listmodelentry");
            DynamicObject proEntry = proEntries.get(curIndex);
            DynamicObjectCollection subCardCol = proEntry.getDynamicObjectCollection("subentryentity");
            if (subCardCol != null && !subCardCol.isEmpty()) {
                DynamicObject subCardObject = subCardCol.get(0);
                // 设置可见性
                setFeasibleResultPanel(subCardObject);
                String proResult = subCardObject.getString("proresult");
                // Mapping: PASS_S sets the label and approval result to PASS_S and clears
                // reportorg; FAILED_S does the same with FAILED_S; REPORT_S labels the card
                // REPORT_S, sets approval result to APPROVAL_S and looks up a report organisation.
                if (StringUtils.equals(proResult, ConclusionEnum.PASS_S.getValue())) {
                    this.getModel().setValue("prolabel", proResult, curIndex);
                    // 清空上报组织
                    subCardObject.set("reportorg", null);
                    subCardObject.set("approvalresult", ConclusionEnum.PASS_S.getValue());
                } else if (StringUtils.equals(proResult, ConclusionEnum.FAILED_S.getValue())) {
                    this.getModel().setValue("prolabel", proResult, curIndex);
                    // 清空上报组织
                    subCardObject.set("reportorg", null);
                    subCardObject.set("approvalresult", ConclusionEnum.FAILED_S.getValue());
                } else if (StringUtils.equals(proResult, ConclusionEnum.REPORT_S.getValue())) {
                    this.getModel().setValue("prolabel", ConclusionEnum.REPORT_S.getValue(), curIndex);
                    // 批准
                    subCardObject.set("approvalresult", ConclusionEnum.APPROVAL_S.getValue());
                    setReportOrg(curIndex, oldValue);
                }
                // The sub-card values above were set directly on the data object rather than
                // through setValue, so the entry cache is refreshed to carry them into the model.
                this.getModel().updateEntryCache(proEntries);
            }
        }
    }

    /**
     * 设置上报组织
     * @param parentModelIndex
     */
    private void setReportOrg(int parentModelIndex, Object oldValue) {
        // 通过项目类型、基础单据中组织"可研设置"。
        // 1.获取项目类型
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The report organisation comes from ReportConfigUtils, keyed by the header project's
        // group id, the header org id and this bill's entity "pmfs_majorapproval". Either id is
        // passed as null when its object is empty.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject kind = project.getDynamicObject("group");
        String orgId = (org != null) ? org.getPkValue().toString() : null;
        String kindId = (kind != null) ? kind.getPkValue().toString() : null;
        DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmfs_majorapproval");
        // 从设置中获取到对应上报组织
        if (reportOrg != null) {
            // Writes into sub-card row 0 under the given parent card, because each card holds a
            // single sub-card row.
            this.getModel().setValue("reportorg", reportOrg, 0, parentModelIndex);
        } else {
            // 提示未维护上报组织
            this.getView().showTipNotification(ResManager.loadKDString(
                    "当前“上报组织设置”为空。请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
                    "MajorapprovalBillPlugin_7",
                    "pmgt-pmfs-formplugin", new Object[0]));
            // 结论回退到上一次修改前状态
            this.getModel().beginInit();
            // beginInit/endInit stop this rollback from firing propertyChanged again, which would
            // re-run the conclusion handling. Because init-mode changes are not pushed to the
            // client, updateView then redraws the field.
            this.getModel().setValue("proresult", oldValue, 0, parentModelIndex);
            this.getModel().endInit();
            this.getView().updateView("proresult", 0, parentModelIndex);
        }
    }

    /**
     * addpro may cancel the operation (no org chosen); deletepro only raises a confirmation, and
     * the real removal happens in confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, ADDPRO)) {
            this.addProjectCardEntry(args);
        } else if (StringUtils.equals(operateKey, DELETEPRO)) {
            this.deleteProjectCardEntry();
        }
    }

    /**
     * Builds the confirmation text from the selected cards' project names, each followed by a
     * space. For example, projects "A" and "B" give "A B ". With no selection, no dialog appears.
     */
    private void deleteProjectCardEntry() {
        CardEntry projectCard = this.getControl("listmodelentry");
        int[] rows = projectCard.getSelectRows();
        StringBuilder sb = new StringBuilder();
        if (null != rows) {

            for (int row : rows) {
                // 立项
                DynamicObject project = (DynamicObject) this.getModel().getValue("project", row);
                if (project != null) {
                    sb.append(project.getString("name")).append(' ');
                }
            }
            if (rows.length > 0) {
                String confirmMessage = String.format(ResManager.loadKDString("确认删除项目%s？",
                        "MajorapprovalBillPlugin_8",
                        "pmgt-pmfs-formplugin", new Object[0]), sb.toString());
                this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(DELETEPRO, this));

            }
        }
    }

    /**
     * Needs the header org, since it is the list filter; without it the operation is cancelled
     * with a tip.
     */
    private void addProjectCardEntry(BeforeDoOperationEventArgs args) {
        // 新增之前
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择可研审核组织。",
                    "MajorapprovalBillPlugin_9",
                    "pmgt-pmfs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Opens the pmfs_newreportbill list as a dialog at 50% width and 60% height.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmfs_newreportbill", true, 3, true);
        StyleCss css = new StyleCss();
        css.setHeight("60%");
        css.setWidth("50%");
        // 以组织进行数据过滤
        QFilter orgFilter = new QFilter("reportorg", "=", org.getPkValue());
        // 仅显示最新版本
        QFilter isNewFilter = new QFilter("isnew", "=", Boolean.TRUE).and("billstatus", "=", StatusEnum.CHECKED.getValue());
        // Collects the projects already on the bill so the list leaves them out, which keeps a
        // project from being added twice.
        List<Long> idList = new ArrayList<>();
        int rowCount = this.getModel().getEntryRowCount("listmodelentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project", i);
            if (null != project) {
                idList.add(Long.parseLong(project.getPkValue().toString()));
            }
        }
        QFilter idListFilter = new QFilter("project", "not in", idList);
        // The combined filter keeps report bills whose report org is the header org, which are
        // flagged isnew, are in CHECKED status and whose project is not yet on the bill.
        QFilter filter = idListFilter.and(orgFilter).and(isNewFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The ADDPRO close callback hands the rows picked in the list to closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, ADDPRO));
        this.getView().showForm(listShowParameter);

    }

    /**
     * Runs the deletion after the user confirms. Selected rows are read again at this point, and
     * per-row values are gathered before the rows are removed so that row indexes still match.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals(DELETEPRO, event.getCallBackId())) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                CardEntry projectCard = this.getControl("listmodelentry");
                int[] rows = projectCard.getSelectRows();
                List<DynamicObject> deleteReportList = new ArrayList<>();
                List<DynamicObject> reportbillList = new ArrayList<>();
                for (int row : rows) {
                    // The card's current report bill is collected for deletion from the database.
                    DynamicObject curreport = (DynamicObject) this.getModel().getValue("curreportbill", row);
                    if (null != curreport) {
                        deleteReportList.add(curreport);
                    }
                    DynamicObject reportbill = (DynamicObject) this.getModel().getValue("reportbill", row);
                    // The earlier report bill is restored only if it still exists in the database.
                    // It is reloaded with just id and isnew, then flagged isnew again so the
                    // addpro list can offer it once more.
                    DynamicObject existReportbill = reportbill == null ? null
                            : BusinessDataServiceHelper.loadSingle("pmfs_newreportbill", "", new QFilter[]{new QFilter("id", "=", reportbill.getPkValue())});
                    if (existReportbill != null && reportbill != null) {
                        reportbill = BusinessDataServiceHelper.loadSingle(reportbill.getPkValue(), "pmfs_newreportbill", "id, isnew");
                        reportbill.set("isnew", Boolean.TRUE);
                        reportbillList.add(reportbill);
                    }
                }
                // Model rows go first. The collected current report bills are then deleted and the
                // restored earlier bills saved, each in one batch.
                this.getModel().deleteEntryRows("listmodelentry", rows);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmfs_newreportbill"), deleteReportList.toArray());
                SaveServiceHelper.save(reportbillList.toArray(new DynamicObject[reportbillList.size()]));
            }
        }
    }

    /**
     * Turns the bills picked in the addpro list into cards. The picked primary keys are loaded in
     * one query with just the fields that setProEntry and its helpers read.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ADDPRO.equalsIgnoreCase(actionId) && null != e.getReturnData()) {
            // 获取返回的可研id
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) e.getReturnData();
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : listSelectedRows) {
                Object id = row.getPrimaryKeyValue();
                ids.add(id);
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter[] filters = {idFilter};
            String properties = "project, reportperson, reportdate, declareorg, " +
                    "isnew, source, parent, billstatus, billid, billno, " +
                    "reportorg, desc,tasknumbers,resultnumbers, " +
                    "outestimate, inestimate," +
                    "tecdesc,marketdesc,financedesc,lawdesc";
            DynamicObject[] newReportBills = BusinessDataServiceHelper.load("pmfs_newreportbill", properties, filters);
            DynamicObjectCollection proEntryCol = this.getModel().getEntryEntity("listmodelentry");
            // Each loaded bill is appended as a new card after the existing ones.
            for (DynamicObject newReportBill : newReportBills) {
                // 添加面板行
                DynamicObject proEntry = new DynamicObject(proEntryCol.getDynamicObjectType());
                setProEntry(newReportBill, proEntry);
                proEntryCol.add(proEntry);
            }
            this.getModel().updateEntryCache(proEntryCol);
            this.getView().updateView("listmodelentry");
            if (null != proEntryCol && !proEntryCol.isEmpty()) {
                CardEntry cardEntry = this.getControl("listmodelentry");
                // 焦点行
                cardEntry.selectRows(proEntryCol.size() - 1, true);
            }
        }
    }

    /**
     * Fills a new card from a report bill: project, name, a link back to the bill, one sub-card
     * row and the index rows. A bill without a project leaves the card unfilled.
     */
    private void setProEntry(DynamicObject newReportBill, DynamicObject proEntry) {
        DynamicObject project = newReportBill.getDynamicObject("project");
        if (null != project) {
            proEntry.set("project", project);
            proEntry.set("proname", project.getString("name"));
            proEntry.set("reportbill", newReportBill);
            // The label and the sub-card conclusion both start as PASS_S, so a new card matches
            // its default conclusion.
            proEntry.set("prolabel", ConclusionEnum.PASS_S.getValue());
            DynamicObjectCollection subEntryEntityCol = proEntry.getDynamicObjectCollection("subentryentity");
            // 添加子卡行
            DynamicObject subEntry = new DynamicObject(subEntryEntityCol.getDynamicObjectType());
            subEntry.set("seq", 1);
            // 初始值默认为 建议通过
            subEntry.set("proresult", ConclusionEnum.PASS_S.getValue());
            setProSubCardEntry(newReportBill, subEntry);
            subEntryEntityCol.add(subEntry);

            // 立项指标表体
            DynamicObjectCollection subIndexEntryEntity = proEntry.getDynamicObjectCollection("subindexentry");
            setProSubIndexEntry(project, subIndexEntryEntity);
            this.getModel().updateEntryCache(subEntryEntityCol);
            this.getView().updateView("subentryentity");
        }

    }

    /**
     * Copies the index rows of the project's CHECKED feasibility report (pmfs_reportbill) into the
     * card's index entry; when no such report is found, the entry stays empty.
     */
    private void setProSubIndexEntry(DynamicObject project, DynamicObjectCollection subIndexEntryEntity) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject feasReport = BusinessDataServiceHelper.loadSingle("pmfs_reportbill",
                "indexentry,indexentry.indexname,indexentry.declarevalue,indexentry.indexwarnlight,indexentry.standardindex," +
                        "indexentry.excellentindex", new QFilter[]{proFilter, statusFilter});
        if (null == feasReport) {
            return;
        }
        DynamicObjectCollection feasIndexEntries = feasReport.getDynamicObjectCollection("indexentry");
        for (DynamicObject feasIndex : feasIndexEntries) {
            DynamicObject subIndex = subIndexEntryEntity.addNew();
            subIndex.set("indexname", feasIndex.get("indexname"));
            subIndex.set("declarevalue", feasIndex.get("declarevalue"));
            subIndex.set("indexwarnlight", feasIndex.get("indexwarnlight"));
            subIndex.set("standardindex", feasIndex.get("standardindex"));
            subIndex.set("excellentindex", feasIndex.get("excellentindex"));
        }
        this.getView().updateView("subindexentry");
    }

    /**
     * Fills the sub-card's amounts and text from the report bill. Profit is inestimate minus
     * outestimate; for example, inestimate 500000 and outestimate 350000 give profitestimate
     * 150000.
     */
    private void setProSubCardEntry(DynamicObject newReportBill, DynamicObject subEntry) {
        DynamicObject project = newReportBill.getDynamicObject("project");
        if (null != project) {
            // 获取外部预算和内部预算总金额
            BigDecimal outestimate = newReportBill.getBigDecimal("outestimate");
            BigDecimal inestimate = newReportBill.getBigDecimal("inestimate");
            BigDecimal profitestimate = inestimate.subtract(outestimate);
            subEntry.set("projectname", project);
            subEntry.set("outestimate", outestimate);
            subEntry.set("inestimate", inestimate);
            subEntry.set("profitestimate", profitestimate);
            subEntry.set("tasknumbers", newReportBill.get("tasknumbers"));
            subEntry.set("resultnumbers", newReportBill.get("resultnumbers"));
            // Visibility is set last because it reads proresult, which setProEntry stored before
            // this call.
            setFeasibleDeclareInfo(newReportBill, subEntry);
            setFeasibleAttachment(newReportBill, subEntry);
            // 设置隐藏可研建议结论和报组织字段
            setFeasibleResultPanel(subEntry);
        }
    }

    /**
     * Finds the project's valid budget at stage PREINSTALL_2 for the given source type (in or out)
     * and returns the first match. It returns null when that stage is not found, the project is
     * null or no budget matches. Callers use only its primary key.
     */
    private DynamicObject getBudget(String inOrOut, DynamicObject project) {
        QFilter[] numberFilter = new QFilter[]{new QFilter("number", "=", BudgetStageEnum.PREINSTALL_2.getValue())};
        DynamicObject[] budgetstages = BusinessDataServiceHelper.load("pmbs_budgetstage", "id", numberFilter);
        DynamicObject budgetstage;
        if (null != budgetstages && budgetstages.length > 0 && null != project) {
            budgetstage = budgetstages[0];
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isvalid = new QFilter("isvalid", "=", Boolean.TRUE);
            QFilter budget = new QFilter("budgetstage", "=", budgetstage.getPkValue());
            QFilter out = new QFilter("sourcetype", "=", inOrOut);
            QFilter[] filters = new QFilter[]{proFilter, isvalid, budget, out};
            DynamicObject[] outbudgets = BusinessDataServiceHelper.load("pmas_budget", "totalamount", filters);
            if (null != outbudgets && outbudgets.length > 0) {
                return outbudgets[0];
            }
        }
        return null;
    }

    /**
     * 可研申报信息赋值
     * @param newReportBill
     */
    private void setFeasibleDeclareInfo(DynamicObject newReportBill, DynamicObject subEntry) {
        // Maps the declaration fields: declareorg to proreportorg, reportperson to proreportpson,
        // reportdate to proreportdate, plus the description texts one to one. A null bill leaves
        // the sub-card unchanged.
        if (null != newReportBill) {
            subEntry.set("proreportorg", newReportBill.get("declareorg"));
            subEntry.set("proreportpson", newReportBill.get("reportperson"));
            subEntry.set("proreportdate", newReportBill.get("reportdate"));
            subEntry.set("desc", newReportBill.get("desc"));
            subEntry.set("tecdesc", newReportBill.get("tecdesc"));
            subEntry.set("marketdesc", newReportBill.get("marketdesc"));
            subEntry.set("financedesc", newReportBill.get("financedesc"));
            subEntry.set("lawdesc", newReportBill.get("lawdesc"));
        }
    }


    /**
     * Copies attachment references into the sub-card from one of two sources, chosen by the bill's
     * "parent" field. With no parent, they come from the feasibility report loaded by "billid".
     * With a parent, they come from the pmfs_majorapproval bill loaded by "billid", from the
     * sub-card of the card with the same project.
     */
    private void setFeasibleAttachment(DynamicObject newReportBill, DynamicObject subEntry) {
        DynamicObject project = newReportBill.getDynamicObject("project");
        if (null != project) {
            DynamicObjectCollection newAttachment = subEntry.getDynamicObjectCollection("attachmentfield");
            if (null == newReportBill.getDynamicObject("parent")) {
                // 如果是可研单据
                DynamicObject feasReport = BusinessDataServiceHelper.loadSingle(newReportBill.getLong("billid"), "pmfs_reportbill",
                        "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, " +
                                "reportdate, reportperson, project, desc, outestimate, inestimate, profitestimate, tasknumbers, " +
                                "resultnumbers, fsresult, reportorg, approvalresult, approvaldesc," +
                                "attachmentfield, currency");
                DynamicObjectCollection attCol = feasReport.getDynamicObjectCollection("attachmentfield");
                // One new id is reserved per attachment, so the copied rows get their own keys;
                // only the "fbasedataid" reference is carried over.
                long[] attachmentIds = DB.genLongIds("t_pmfs_proannexentry", attCol.size());
                int i = 0;
                for (DynamicObject att : attCol) {
                    DynamicObject attachmentEntry = new DynamicObject(newAttachment.getDynamicObjectType());
                    subEntry.getDataEntityType().getPrimaryKey().setValueFast(attachmentEntry, attachmentIds[i]);
                    i++;
                    attachmentEntry.set("fbasedataid", att.getDynamicObject("fbasedataid"));
                    newAttachment.add(attachmentEntry);
                }
            } else {
                // 如果是插入单据
                DynamicObject majorApproval = BusinessDataServiceHelper.loadSingle(newReportBill.getLong("billid"), "pmfs_majorapproval",
                        "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, " +
                                "pecialapprtype, approvalperson, approvaldate," +
                                "listmodelentry.id, listmodelentry.project, " +
                                "subentryentity.id, subentryentity.projectname, subentryentity.outestimate," +
                                "subentryentity.proreportorg, subentryentity.proreportpson, subentryentity.proreportdate, subentryentity.desc," +
                                "subentryentity.attachmentfield, subentryentity.proresult, subentryentity.reportorg, subentryentity.approvalresult");
                DynamicObjectCollection proEntryCollection = majorApproval.getDynamicObjectCollection("listmodelentry");
                for (DynamicObject proEntry : proEntryCollection) {
                    DynamicObject entryProject = proEntry.getDynamicObject("project");
                    // Cards are matched by comparing project primary keys as strings, ignoring
                    // case.
                    if (null != entryProject && StringUtils.equalsIgnoreCase(entryProject.getPkValue().toString(), project.getPkValue().toString())) {
                        DynamicObjectCollection subCol = proEntry.getDynamicObjectCollection("subentryentity");
                        if (null != subCol && !subCol.isEmpty()) {
                            DynamicObjectCollection oldAttachment = subCol.get(0).getDynamicObjectCollection("attachmentfield");
                            // Ids are reserved per matching card, counted by that card's
                            // attachments, and used in order through idIndex.
                            long[] attachmentIds = DB.genLongIds("t_pmfs_proannexentry", oldAttachment.size());
                            int idIndex = 0;
                            DynamicObject attachmentEntry = null;
                            for (DynamicObject att : oldAttachment) {
                                attachmentEntry = new DynamicObject(newAttachment.getDynamicObjectType());
                                subEntry.getDataEntityType().getPrimaryKey().setValueFast(attachmentEntry, attachmentIds[idIndex++]);
                                attachmentEntry.set("fbasedataid", att.getDynamicObject("fbasedataid"));
                                newAttachment.add(attachmentEntry);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always works on sub-card row 0. REPORT_S shows reportorg and makes it mandatory, and shows
     * approvalresult only when the bill is CHECKED. Any other conclusion hides both fields and
     * clears the mandatory flag. Example: REPORT_S on an unaudited bill shows reportorg as
     * mandatory and hides approvalresult.
     */
    private void setFeasibleResultPanel(DynamicObject subEntry) {
        // 可研建议结论
        int curSubCardIndex = 0;
        String proResult = subEntry.getString("proresult");
        CardEntry subCard = this.getControl("subentryentity");
        String billStatus = (String) this.getModel().getValue("billstatus");
        Map<String, Object> propMap = new HashMap<>();
        // 上报组织只能对立项建议结论为上报时才能选择
        if (StringUtils.equals(proResult, ConclusionEnum.REPORT_S.getValue())) {
            subCard.setChildVisible(Boolean.TRUE, curSubCardIndex, new String[]{"reportorg"});
            // reportorg 为必填字段
            propMap.put("mi", Boolean.TRUE);
            // 已审核单据下，审批结果可见
            if (StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
                subCard.setChildVisible(Boolean.TRUE, curSubCardIndex, new String[]{"approvalresult"});
            } else {
                subCard.setChildVisible(Boolean.FALSE, curSubCardIndex, new String[]{"approvalresult"});
            }
        } else {
            subCard.setChildVisible(Boolean.FALSE, curSubCardIndex, new String[]{"reportorg"});
            subCard.setChildVisible(Boolean.FALSE, curSubCardIndex, new String[]{"approvalresult"});
            propMap.put("mi", Boolean.FALSE);
        }
        // 设置上报组织的 mi 属性
        this.getView().updateControlMetadata("reportorg", propMap);
    }


    /**
     * Works out which panel was clicked from the control key and opens the matching form for the
     * focused card's project. A card without a project does nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        HashMap<String, Object> map = new HashMap<>();
        int curIndex = this.getModel().getEntryCurrentRowIndex("listmodelentry");
        DynamicObject proEntry = this.getModel().getEntryRowEntity("listmodelentry", curIndex);
        DynamicObject project = proEntry.getDynamicObject("project");
        if (null != project) {
            // A kanban opens only when the project's first approval record passes three checks: it
            // is not waiting on an unpassed approval, it has a project status, and that status is
            // not APPROVAL_FAIL. Without an approval record, nothing happens.
            if (StringUtils.equals(key, "projectnamepanela")) {
                // 查看项目看板
                QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
                String properties = String.join(",", "id", "prostatus", "needapproval", "approvalstatus",
                        "isreport", "repaudstatus", "prostatus");
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", properties, new QFilter[]{proFilter});
                if (null != proApps && proApps.length > 0) {
                    DynamicObject proApp = proApps[0];
                    boolean needApproval = proApp.getBoolean("needapproval");
                    String approvalStatus = proApp.getString("approvalstatus");
                    if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("核准通过后，才能查看项目看板。",
                                "MajorapprovalBillPlugin_10",
                                "pmgt-pmfs-formplugin", new Object[0]));
                        return;
                    }
                    DynamicObject proStatus = proApp.getDynamicObject("prostatus");
                    if (proStatus == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("项目立项审核未通过，无项目看板。",
                                "MajorapprovalBillPlugin_11",
                                "pmgt-pmfs-formplugin", new Object[0]));
                        return;
                    }
                    if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
                        this.getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。",
                                "MajorapprovalBillPlugin_11", "pmgt-pmfs-formplugin", new Object[0]));
                        return;
                    }

                    Map<Object, Object> customMap = new HashMap<>(16);
                    customMap.put("proAppId", proApps[0].getPkValue());
                    map.put("formId", "pmba_projectkanban");
                    map.put("customParams", customMap);
                    FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(parameter);
                }
            } else if (StringUtils.equals(key, "taskpanela")) {
                DynamicObject projectKind = project.getDynamicObject("group");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (projectKind != null && org != null) {
                    map.put("orgId", org.getPkValue().toString());
                    map.put("proId", project.getPkValue().toString());
                    map.put("majortypefilter", "true");
                    ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpt_proplanmonitor", false, 2, false);
                    listShowParameter.setBillFormId("pmpt_proplanmonitor");
                    listShowParameter.setFormId("pmpt_proplanmonitortpl");
                    listShowParameter.setCustomParams(map);
                    listShowParameter.setStatus(OperationStatus.VIEW);
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }
            } else if (StringUtils.equals(key, "resultnumbepanela")) {
                DynamicObject projectKind = project.getDynamicObject("group");
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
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
            } else if (StringUtils.equals(key, "outestimatepanela")) {
                DynamicObject outbudget = this.getBudget(BudgetSourceTypeEnum.OUT.getValue(), project);
                if (null != outbudget) {
                    map.put("formId", "pmas_outbudget");
                    map.put("pkId", outbudget.getPkValue().toString());
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            } else if (StringUtils.equals(key, "inestimatepanela")) {
                DynamicObject inbudget = this.getBudget(BudgetSourceTypeEnum.IN.getValue(), project);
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
    }

    /**
     * Applies the same three kanban checks as the project name panel, but to the card whose
     * hyperlink was clicked rather than the focused card.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        HashMap<String, Object> map = new HashMap<>();
        DynamicObject proEntry = this.getModel().getEntryRowEntity("listmodelentry", hyperLinkClickEvent.getRowIndex());
        DynamicObject project = proEntry.getDynamicObject("project");
        if (null != project) {
            // 查看项目看板
            QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
            String properties = String.join(",", "id", "prostatus", "needapproval", "approvalstatus",
                    "isreport", "repaudstatus", "prostatus");
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", properties, new QFilter[]{proFilter});
            if (null != proApps && proApps.length > 0) {
                DynamicObject proApp = proApps[0];
                boolean needApproval = proApp.getBoolean("needapproval");
                String approvalStatus = proApp.getString("approvalstatus");
                if (needApproval && !StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("核准通过后，才能查看项目看板。",
                            "MajorapprovalBillPlugin_10",
                            "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }
                DynamicObject proStatus = proApp.getDynamicObject("prostatus");
                if (proStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("项目立项审核未通过，无项目看板。",
                            "MajorapprovalBillPlugin_11",
                            "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }
                if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
                    this.getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。",
                            "MajorapprovalBillPlugin_11", "pmgt-pmfs-formplugin", new Object[0]));
                    return;
                }

                Map<Object, Object> customMap = new HashMap<>(16);
                customMap.put("proAppId", proApps[0].getPkValue());
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 上报组织设置：限制当前组织父组织范围
     *
     * @param arg
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        super.beforeF7Select(arg);
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        String propName = arg.getProperty().getName();
        // The user's org range is fetched once and shared by both pickers.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // The report org picker is limited to the parent orgs of the sub-org units that the
        // current org's "orgseparate" pattern gives within the user's range. When no units are
        // found, no extra filter is added.
        if (StringUtils.equals(propName, "reportorg")) {
            // 上报组织设置：返回的是当前组织范围的父组织集合
            String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
            List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "15");
            if (allSubOrgUnits.size() > 0) {
                //拿到当前组织父组织范围
                List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "15");
                qFilters.add(new QFilter("id", "in", parentByOrgIds));
            }
        } else if (StringUtils.equals(propName, "approvalperson")) {
            // 审核人员设置：限制为当前用户组织范围下的人员
            if (userOrgRanges.size() > 0) {
                param.setF7Style(3);
                qFilters.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
            }

        }
    }


}
