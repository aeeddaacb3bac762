/*
 * Drives the project acceptance bill form. Lookups for project, WBS, contract and people are
 * narrowed to the chosen project, and entry rows of outsourcing contracts are filled from the
 * chosen WBS subtree. Choosing a project through its lookup clears the WBS and the entry rows.
 * Choosing a WBS first checks whether any saved acceptance bill of the project already names it;
 * if so, it asks for confirmation and keeps the pending id in the page cache until confirmCallBack
 * applies it. When the WBS changes, propertyChanged rebuilds the grid with one row per matching
 * contract, and a contract hyperlink opens that contract read-only in a new tab.
 */
package kd.pmgt.pmfs.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsBillPlugin;

public class ProjectAcceptBillPlugin extends AbstractPmfsBillPlugin
		implements ClickListener, RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Action id that ties the project lookup's close callback to its case in closedCallBack.
	 */
	protected static final String CALLBACK_PROJECT = "projectCallBack";
	/**
	 * Action id of the WBS lookup's close callback, and also the page cache key that holds the WBS
	 * id awaiting confirmation.
	 */
	protected static final String CALLBACK_WBS = "WBSCallBack";
	/**
	 * Callback id of the confirmation shown when the chosen WBS already appears on an acceptance
	 * bill of the project.
	 */
	protected static final String CALLBACK_YES = "YESCallBack";

	/**
	 * Hooks this plugin to the lookups on project, contract, WBS, acceptance org person and
	 * participants, and to hyperlink clicks in the entry grid. Without these registrations the
	 * filtering in beforeF7Select and the contract link in hyperLinkClick would never run.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit projectEdit = this.getView().getControl("project");
		projectEdit.addBeforeF7SelectListener(this);
		BasedataEdit contractEdit = this.getView().getControl("contractno");
		contractEdit.addBeforeF7SelectListener(this);
		BasedataEdit wbsEdit = this.getView().getControl("wbsname");
		wbsEdit.addBeforeF7SelectListener(this);
        EntryGrid entryEntity = getControl("entryentity");
        entryEntity.addHyperClickListener(this);
        final BasedataEdit manager = this.getControl("acceptorgperson");
        manager.addBeforeF7SelectListener(this);
        final BasedataEdit participants = this.getControl("acceptparticipant");
        participants.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Sets the "qan" option to false on the suppliername control and on its item editor before
		// data binding, so the change is in place when the form is first shown.
		Map<String, Object> prop = new HashMap<String, Object>(16);
		prop.put("qan", false);
		Map<String, Object> editor = new HashMap<String, Object>(16);
		editor.put("qan", false);
		prop.put("item", editor);
		this.getView().updateControlMetadata("suppliername", prop);
	}
	
	/**
	 * Takes the row from the event's row index, so the clicked row must hold a contract; that
	 * contract's primary key opens pmct_outcontract in view status.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject curRow = rows.get(event.getRowIndex());
        DynamicObject outContractF7 = curRow.getDynamicObject("contractno");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmct_outcontract");
        showParameter.setBillStatusValue(OperationStatus.VIEW.getValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(outContractF7.getPkValue());
        this.getView().showForm(showParameter);
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		final String key = e.getProperty().getName();
		final DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		QFilter qFilter;
		// Each case narrows or cancels the lookup for one field; any other field key falls through
		// to default unchanged.
		switch (key) {
		case "acceptorgperson":
		case "acceptparticipant":{
			final ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.setF7Style(3);
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            // The org range depends on the current user and the project; projectId stays 0 when no
            // project is chosen yet.
            long currUserId = RequestContext.get().getCurrUserId();
            long projectId = 0;
            Object projectObj = this.getModel().getValue("project");
            if (projectObj != null) {
			DynamicObject project = (DynamicObject) projectObj;
			projectId = Long.parseLong(project.getPkValue().toString());
            }
			
            // The helper's filter is added to the list filters only when it is non-null; a null
            // result leaves the lookup without an org range filter.
            qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
            if (qFilter != null) {
            qFilterList.add(qFilter);
            }
			break;
		}
		case "project":
			final ListShowParameter projectParam = (ListShowParameter) e.getFormShowParameter();
			// The callback lets closedCallBack set the project itself and clear the WBS and the
			// entries that depend on it.
			final CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_PROJECT);
			projectParam.setCloseCallBack(closeCallBack);
			break;
		case "wbsname":
			DynamicObject wbsObject = dynamicObject.getDynamicObject("project");
			if (wbsObject != null) {
				// Only WBS records of the current project are offered, collected by id from
				// pmbs_wbs.
				QFilter projectFilter = new QFilter("project", "=", wbsObject.getPkValue());
				DynamicObject[] wbsS = BusinessDataServiceHelper.load("pmbs_wbs",
						String.join(",", "number", "longnumber"), new QFilter[] { projectFilter });
				final Set<Object> wbsIdSet = new HashSet<>(10);
				for (final DynamicObject dy : wbsS) {
					wbsIdSet.add(dy.getPkValue());
				}
				final QFilter wbsFilter = new QFilter("id", "in", wbsIdSet.toArray());
				e.addCustomQFilter(wbsFilter);
				final ListShowParameter wbsParam = (ListShowParameter) e.getFormShowParameter();
				final CloseCallBack wbsCallBack = new CloseCallBack(this, CALLBACK_WBS);
				wbsParam.setCloseCallBack(wbsCallBack);
			} else {
				// Without a project the WBS lookup is cancelled, and a tip asks the user to choose
				// a project first.
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择项目。", "ProjectAcceptBillPlugin_0", "pmgt-pmfs-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		case "contractno":
			DynamicObject projectObject = dynamicObject.getDynamicObject("project");
			if (projectObject != null) {
                
                // Offers the project's outsourcing contracts minus those already used in any entry
                // row. For example, if the project has contracts A, B and C and rows hold A, the
                // lookup shows B and C; a row's own current contract is removed as well.
                QFilter projectFilter = new QFilter("project", "=", projectObject.getPkValue());
                DynamicObject[] outContracts = BusinessDataServiceHelper.load(
                    "pmct_outcontract", String.join(",", "billno", "billname", "originaloftaxamount"),
                    new QFilter[] { projectFilter });
                final Set<Object> outcontractIdSet = new HashSet<>(10);
                for (final DynamicObject billObject : outContracts) {
                    outcontractIdSet.add(billObject.getPkValue());
                }
                // exclude contracts already chosen in other entry rows
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry : entrys) {
                    DynamicObject contract = entry.getDynamicObject("contractno");
                    if(null == contract) {
                        continue;
                    }
                    outcontractIdSet.remove(contract.getPkValue());
                }
				final QFilter outContractFilter = new QFilter("id", "in", outcontractIdSet.toArray());
				e.addCustomQFilter(outContractFilter);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择项目。", "ProjectAcceptBillPlugin_0", "pmgt-pmfs-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);
		final IDataModel model = this.getModel();
		final String actionId = e.getActionId();
		// Return data is null when the lookup closes without a selection, so both cases below do
		// nothing then.
		final ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
		switch (actionId) {
		case CALLBACK_PROJECT:
			if (listSelectedRowCollection != null) {
				// Only the first selected row is used.
				final ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
				final Object pKValue = listSelectedRow.getPrimaryKeyValue();
				// The WBS is reset before the new project is set, and the entries are then emptied
				// explicitly, because contracts of the old project no longer apply.
				model.setValue("wbsname", null);
				model.setValue("project", pKValue);
				
				DynamicObject acceptObject = model.getDataEntity(true);
				DynamicObjectCollection entryCol = acceptObject.getDynamicObjectCollection("entryentity");
				entryCol.clear();
				this.getView().updateView("entryentity");
			}
			break;
		case CALLBACK_WBS:
			if (listSelectedRowCollection != null) {
				final ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
				final Object pKValue = listSelectedRow.getPrimaryKeyValue();
				final DynamicObject acceptObject = model.getDataEntity(true);
				DynamicObject project = acceptObject.getDynamicObject("project");
				QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());

				// Loads the WBS of every acceptance bill of this project to detect a repeated
				// acceptance of the chosen WBS.
				DynamicObject[] wbsDynamicObject = BusinessDataServiceHelper.load("pmfs_projectaccept",
						"wbsname", new QFilter[] { projectQFilter });
				// 判断是否重复添加验收WBS
				for (DynamicObject accept : wbsDynamicObject) {
					DynamicObject wbs = accept.getDynamicObject("wbsname");
					if (wbs != null && pKValue.equals(wbs.getPkValue())) {
						// On the first match, asks for confirmation, stores the pending id under
						// CALLBACK_WBS and returns without setting the WBS; confirmCallBack reads
						// that id back.
						this.getView().showConfirm(
								ResManager.loadKDString("本项WBS已完成交工验收，请确认是否重复验收。", "ProjectAcceptBillPlugin_2",
										"pmgt-pmfs-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_YES));
						this.getPageCache().put(CALLBACK_WBS, pKValue.toString());
						return;
					}
				}
				
				// No acceptance bill names this WBS, so it is set directly.
				model.setValue("wbsname", pKValue);
			}
			break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Applies the cached WBS id, parsed as a long, only for the CALLBACK_YES dialog with a Yes
		// result; any other result leaves the WBS unchanged.
		if (StringUtils.equals(CALLBACK_YES, e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
			this.getModel().setValue("wbsname", Long.parseLong(this.getPageCache().get(CALLBACK_WBS)));
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String fieldKey = e.getProperty().getName();
		// The first change entry supplies the new value and row index used by the contractno
		// branch.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// A WBS change empties and rebuilds the grid, but only when a project is set; clearing the
		// WBS leaves the grid empty.
		if (StringUtils.equals("wbsname", fieldKey)) {
			DynamicObject acceptObject = getModel().getDataEntity(true);
			DynamicObject projectObject = acceptObject.getDynamicObject("project");
			if (projectObject != null) {
				DynamicObjectCollection entryCol = acceptObject.getDynamicObjectCollection("entryentity");
				entryCol.clear();
				this.getView().updateView("entryentity");
				DynamicObject wbsObject = acceptObject.getDynamicObject("wbsname");
				if (wbsObject != null) {
					DynamicObject wbs = BusinessDataServiceHelper.loadSingle(wbsObject.getPkValue(), "pmbs_wbs",
							String.join(",", "number", "longnumber"));
					// The prefix match selects the chosen WBS and its descendants; for example,
					// longnumber "01.02" matches "01.02" and "01.02.03".
					QFilter qFilter = new QFilter("longnumber", "like", wbs.getString("longnumber") + "%");

					QFilter projectFilter = new QFilter("project", "=", projectObject.getPkValue());
					DynamicObject[] wbsS = BusinessDataServiceHelper.load("pmbs_wbs", "number",
							new QFilter[] { qFilter, projectFilter });
					final Set<Object> wbsIdSet = new HashSet<>(10);
					for (final DynamicObject dy : wbsS) {
						wbsIdSet.add(dy.getPkValue());
					}

					// Contracts whose WBS lies in that subtree and whose project is the current
					// one.
					QFilter outContractFilter = new QFilter("wbsname", "in", wbsIdSet.toArray());
					QFilter outContractProjectFilter = new QFilter("project", "=", projectObject.getPkValue());
					DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract",
							"billno, billstatus, creator, auditor, modifier, auditdate, createtime, modifytime, contracttype, org, fiaccountorg, bizaccountorg, ismulticontract, otherpart, ismulticurrency, stdcurrency, currency, exratetable, exchangedate, exchangerate, signamount, stdtaxamount, stdoriginalamount, ismultirate, originaloftaxamount, taxrate, avgtaxrate, taxamount, originalamount, signdate, project, isonlist, contstatus, versionnumber, lastversionnumber, hasconttext, billname, description, totalsettleamount, totalsettleoftaxamount, totalapplyamount, totalapplyoftaxamount, totalrevisionamount, totalrevisionoftaxamount, totalclaimamount, totalclaimoftaxamount, totalamount, totalinvoiceamount, totalinvoiceoftaxamount, totalrealamount, totalrealoftaxamount, performtaxamount, appamount, apptaxamount, totaloftaxamount, totalcalofamt, totalcaloftaxamt, totalnotcalofamt, totalnotcaloftaxamt, paydirection, imageno, refcontract, contractstatus, signaddressdetail, signaddress, auditassign, partaperson, partaphone, partbperson, partbphone, partotherperson, partotherphone, electronicsign, signtype, usersign, customersign, thirdpartysign, totaladditionamount, totaladditionoftaxamt, budgetitem, isincost, parta, partb, payrate, initimport, openedcontract, strategicagreement, wbsname, bidresult",
							new QFilter[] { outContractFilter, outContractProjectFilter });
					if (contracts.length > 0) {
						for (DynamicObject dynamicObject : contracts) {

							// One new row per contract. The latest amount is apptaxamount unless
							// it is null or zero, in which case totaloftaxamount is used; for
							// example, apptaxamount 0 and totaloftaxamount 500 give 500.
							int row = getModel().createNewEntryRow("entryentity");
							getModel().setValue("contractno", dynamicObject, row);
							getModel().setValue("contarctlatestamt", NumberHelper.isNullZero(dynamicObject.getBigDecimal("apptaxamount"))
									? dynamicObject.getBigDecimal("totaloftaxamount") : dynamicObject.getBigDecimal("apptaxamount"), row);
							getModel().setValue("currency", dynamicObject.getDynamicObject("currency"), row);

						}
					}

				}
			}
		} else if (StringUtils.equals("contractno", fieldKey)) {
			// A contract picked by hand fills that row's currency and latest amount with the same
			// rule as the grid rebuild; clearing the contract clears both fields on the row.
			if (newValue != null) {
				DynamicObject currency = ((DynamicObject) newValue).getDynamicObject("currency");
				getModel().setValue("currency", currency, rowIndex);

				DynamicObject contract = (DynamicObject) newValue;
				BigDecimal appTaxAmount = contract.getBigDecimal("apptaxamount");
				BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");

				if (NumberHelper.isNullZero(appTaxAmount)) {// 没有申请
					getModel().setValue("contarctlatestamt", totalOfTaxAmount, rowIndex);
				} else {
					getModel().setValue("contarctlatestamt", appTaxAmount, rowIndex);
				}

			} else {
				getModel().setValue("currency", null, rowIndex);
				getModel().setValue("contarctlatestamt", null, rowIndex);
			}
		}
	}

}
