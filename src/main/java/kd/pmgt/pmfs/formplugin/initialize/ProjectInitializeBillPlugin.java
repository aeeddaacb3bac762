/*
 * Runs the project initialization bill form. The bill holds a tree of WBS split rows in
 * splitentry, and each split row holds a grid of quantity-split periods in subsplitentry. Form
 * events arrive through the lifecycle, propertyChanged, before/afterDoOperation, closedCallBack
 * and confirmCallBack handlers. When a field change would wipe existing rows, the handler caches
 * the old value in the page cache and asks for confirmation; confirmCallBack then either clears
 * the rows or restores the cached value inside beginInit/endInit. The cache key curListRow holds
 * the index of the split row last clicked, and the sub-entry handlers parse it to know which
 * parent row they act on. The tree shape rests on pid links, and refreshCollectionLevel re-derives
 * level, isleaf and seq after rows are added, moved or revised.
 */
package kd.pmgt.pmfs.formplugin.initialize;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.projectinitialize.SplitDimensionEnum;
import kd.pmgt.pmbs.common.enums.projectinitialize.SplitMethodEnum;
import kd.pmgt.pmbs.common.enums.projectinitialize.WBSTypeEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmfs.business.helper.ProjectInitializeHelper;
import kd.pmgt.pmfs.business.manage.ProjectInitializeSubEntryExcelSupport;
import kd.pmgt.pmfs.common.enums.TimeTypeEnum;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsBillPlugin;

public class ProjectInitializeBillPlugin extends AbstractPmfsBillPlugin implements RowClickEventListener {
	protected static final Log LOG = LogFactory.getLog(ProjectInitializeBillPlugin.class);
	protected static final String PMFS_PROJECTINITEXCELIMP = "pmfs_projectinitexcelimp";
	protected static final String ATTACHMENTPANEL = "attachmentpanel";
	/**
	 * Page cache key for the index of the current splitentry row, stored as a decimal string;
	 * afterBindData seeds it with 0 and entryRowClick updates it, and every reader calls
	 * Integer.parseInt on it, so the key must be present before any sub-entry handler runs.
	 */
	protected static final String CUR_SPLIT_ENTRY_ROW = "curListRow";
	protected static final String IMPORT_SUB_EXCEL = "importsubexcel";
	protected static final String EXPORT_SUB_EXCEL = "exportsubexcel";
	/**
	 * Callback id that links the modal sub-entry import form opened in afterDoOperation to its
	 * result handling in closedCallBack.
	 */
	protected static final String CALL_BACK_IMPORT_SUB_EXCEL = "callBackImportExcel";
	private static final String NEW_SUB_ENTRY = "newsubentry";
	/**
	 * Page cache key holding the id of the project that was just cleared, so the cancel branch in
	 * confirmCallBack can put it back.
	 */
	private static final String OLD_PROJECT = "oldProject";

	/**
	 * 注册拆分设置分录的行点击监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The grid is looked up defensively, and the row-click listener is attached only when it
		// exists; that listener is what keeps curListRow in step with the user's selection.
		TreeEntryGrid splitEntry = this.getControl("splitentry");
		if (splitEntry != null) {
			splitEntry.addRowClickListener(this);
		}
	}

	/**
	 * 数据绑定结束后
	 *
	 * @param e 绑定事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 根据时间类型设置计划时间的日期格式
		changeEntryDateMaskByTimeType();
		// 根据时间类型动态显示拆分维度下拉框的值
		changeSplitDimensionComboItemByTimeType();
		// 根据拆分维度设置数量拆分明细的日期格式
		changeSubEntryDateMaskBySplitDimension();

		// Seeds the current split row as the first row, so parseInt on curListRow cannot fail
		// before the user has clicked any row.
		this.getPageCache().put(CUR_SPLIT_ENTRY_ROW, String.valueOf(0));

		DynamicObject project = (DynamicObject)this.getModel().getValue("project");
		String billStatus = (String)this.getModel().getValue("billstatus");
		// 更新阶段数据进度
		if (project == null || !StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			return;
		}
		this.updateProjectStageStatusEntry();
	}

	/**
	 * 更新阶段的进度，打开单据时如果阶段进度不一致，则重新获取。
	 */
	protected void updateProjectStageStatusEntry() {
		// Compares each split row's linked project stage percentage with the row's stored schedule
		// and overwrites the schedule whenever the two differ, collecting one tip line per changed
		// row.
		boolean needUpdate = false;
		DynamicObjectCollection wbsEntries =
				this.getModel().getDataEntity(true).getDynamicObjectCollection("splitentry");
		StringBuilder tipsMsg = new StringBuilder();
		for (DynamicObject wbsEntry : wbsEntries) {
			DynamicObject projectStatus = wbsEntry.getDynamicObject("splitentry_projectstatus");
			// Rows without a linked project stage were added by hand and carry no stage progress
			// to sync.
			if (projectStatus == null) {
				continue;
			}
			BigDecimal statusPercent = projectStatus.getBigDecimal("statuspercent");
			BigDecimal schedule = wbsEntry.getBigDecimal("splitentry_schedule");
			// compareTo ignores scale, so 60.0 and 60.00 count as equal; a stage at 60 and a
			// stored schedule of 40 makes the row take 60 and adds a tip line.
			if (statusPercent.compareTo(schedule) == 0) {
				continue;
			}
			needUpdate = true;

			tipsMsg.append(String.format(ResManager.loadKDString("WBS：%1$s、%2$s，进度已更新，已加载为最新数据。",
					"ProjectInitializeBillPlugin_39", "pmgt-pmfs-formplugin", new Object[] {}),
					wbsEntry.getString("splitentry_wbsnumber"),
					wbsEntry.getLocaleString("splitentry_wbsname").getLocaleValue()));
			tipsMsg.append("\n");
			wbsEntry.set("splitentry_schedule", statusPercent);
		}
		if (needUpdate) {
			this.getView().showTipNotification(tipsMsg.toString());
			// The rows were changed directly on the data entity, so the entry cache and the grid
			// must be refreshed before the new schedules appear; this runs only when at least one
			// row changed.
			this.getModel().updateEntryCache(wbsEntries);
			this.getView().updateView("splitentry");
		}
	}

	/**
	 * 根据时间类型设置计划时间的日期格式
	 */
	protected void changeEntryDateMaskByTimeType() {
		String timeType = (String)this.getModel().getValue("timetype");
		Map<String, Object> map = new HashMap<>();
		TreeEntryGrid treeGrid = this.getView().getControl("splitentry");
		// The day time type gets a date-only mask; every other value, including the hour type,
		// gets the full date-time mask. The same editor map is applied to both plan time columns.
		if (TimeTypeEnum.FORMAT2DAY.getValue().equals(timeType)) {
			map.put("mask", "YYYY-MM-DD");
		} else {
			map.put("mask", "YYYY-MM-DD HH:mm:ss");
		}
		map.put("type", "datetime");
		treeGrid.setColumnProperty("splitentry_planstarttime", "editor", map);
		treeGrid.setColumnProperty("splitentry_planendtime", "editor", map);
	}

	/**
	 * 数据创建后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// New bills start at version 1; on the revision path fillReviseModel overwrites this with
		// the source version plus one.
		this.getModel().setValue("version", 1);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The pmfs_projectinitialize custom parameter carries a source bill id only when the form
		// is opened to revise a bill; without it the form stays a plain new bill.
		if (null == formShowParameter.getCustomParam("pmfs_projectinitialize")) {
			return;
		}
		// The id is generated up front because fillReviseModel copies attachments onto this bill's
		// primary key, and that key must already exist.
		this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));
		Long resourceId = (Long)formShowParameter.getCustomParam("pmfs_projectinitialize");
		// The passed bill is loaded only for its project; the bill actually copied is whatever the
		// helper returns for that project.
		DynamicObject project = BusinessDataServiceHelper.loadSingle(resourceId, "pmfs_projectinitialize")
				.getDynamicObject("project");
		DynamicObject resourceModel = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
		if (resourceModel != null) {
			this.fillReviseModel(resourceModel);
			// The wbsIsRefenced parameter is unboxed directly, so it must be supplied whenever
			// pmfs_projectinitialize is; when the WBS is referenced, the three quantity-split
			// settings are locked.
			boolean wbsIsReferenced = (Boolean)formShowParameter.getCustomParam("wbsIsRefenced");
			if (wbsIsReferenced) {
				this.getView().setEnable(false, new String[] {"splitbycount", "splitdimension", "splitmethod"});
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is read, so the row index and the old and new
		// values all come from that entry.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (propertyName) {
			case "timetype": {
				// The old time type is cached before the confirm dialog so that the cancel branch
				// of confirmCallBack can restore it.
				this.getPageCache().put("timetype", changeData.getOldValue().toString());
				this.changeSplitDimensionComboItemByTimeType();
				DynamicObject model = this.getModel().getDataEntity(true);
				// The property checks fall back to empty collections when the entity type lacks
				// either entry, so the emptiness test below cannot fail on a missing property.
				DynamicObjectCollection splitEntries =
						null != model.getDynamicObjectType().getProperty("splitentry") ? model.getDynamicObjectCollection(
								"splitentry") : new DynamicObjectCollection();
				DynamicObjectCollection subSplitEntries =
						null != model.getDynamicObjectType().getProperty("subsplitentry") ? model.getDynamicObjectCollection(
								"subsplitentry") : new DynamicObjectCollection();
				// With no split rows and no sub rows there is nothing to clear, so the new time
				// type is accepted without a prompt.
				if (splitEntries.isEmpty() && subSplitEntries.isEmpty()) {
					break;
				}
				this.getView().showConfirm(ResManager.loadKDString("变更计划时间类型将清空项目拆分设置和WBS数量拆分设置，是否继续？",
						"ProjectInitializeBillPlugin_40", "pmgt-pmfs-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("timetype", this));
				break;
			}
			case "splitdimension":
				// With no sub rows the new dimension only needs a new period mask; otherwise the
				// old value is cached and the user must confirm clearing the sub rows first.
				if (this.checkSubEntryIsEmpty()) {
					this.changeSubEntryDateMaskBySplitDimension();
				} else {
					this.getPageCache().put("splitdimension", (String)oldValue);
					this.getView().showConfirm(
							ResManager.loadKDString("变更“数量拆分维度”将清空现有WBS数量拆分设置，是否继续？",
									"ProjectInitializeBillPlugin_41", "pmgt-pmfs-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("splitdimension", this));
				}
				break;
			case "splitmethod":
				// Switching split method needs confirmation only when sub rows exist, because
				// their counts and percentages were derived under the old method.
				if (!this.checkSubEntryIsEmpty()) {
					this.getPageCache().put("splitmethod", (String)oldValue);
					this.getView().showConfirm(
							ResManager.loadKDString("变更为数量拆分方式将清空现有WBS数量拆分设置，是否继续？",
									"ProjectInitializeBillPlugin_42", "pmgt-pmfs-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("splitmethod", this));
				}
				break;
			case "project": {
				DynamicObject project = (DynamicObject)this.getModel().getValue("project");
				if (project == null) {
					// 项目被清空且已有拆分明细时，需要提示框来二次确认
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("splitentry");
					// With no split rows there is nothing to lose, so the entry is reset without
					// asking.
					if (entryEntity.isEmpty()) {
						this.getModel().deleteEntryData("splitentry");
						break;
					}
					// 缓存原项目，取消时还原
					this.getPageCache().put(OLD_PROJECT, ((DynamicObject)oldValue).get("id").toString());
					this.getView().showConfirm(
							ResManager.loadKDString("已有项目拆分设置明细。此操作将清空拆分数据，请确认是否继续。",
									"ProjectInitializeBillPlugin_43", "pmgt-pmfs-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("project", this));
				} else {
					// The currency is taken from the project's approval record when one exists;
					// otherwise the current currency is left as it is.
					QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
					DynamicObject projectApproval =
							BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
									String.join(",", "id", "currencyfield"),
									new QFilter[] {proFilter});
					if (projectApproval != null) {
						this.getModel()
								.setValue("currency",
										projectApproval.getDynamicObject("currencyfield"));
					}
					DynamicObjectCollection splitEntries =
							this.getModel().getDataEntity(true).getDynamicObjectCollection("splitentry");
					// 选择项目后，将项目的阶段数据带入splitentry
					splitEntries.clear();
					QFilter projectIdFilter = new QFilter("project", "=", project.getPkValue());
					String selectProperties = String.join(",", "projectstage", "statuspercent");
					DynamicObject[] proStatusArray =
							BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
									projectIdFilter.toArray(), "projectstage.serial");
					if (proStatusArray.length > 0) {
						// Ids are allocated in one batch from the split entry table; each new row
						// also uses its own id as resourcewbsid, which marks it as its own WBS
						// origin.
						long[] splitEntryIds = DB.genLongIds("t_pmfs_splitentry", proStatusArray.length);
						for (int i = 0; i < proStatusArray.length; i++) {
							DynamicObject proStatus = proStatusArray[i];
							DynamicObject splitEntry = splitEntries.addNew();
							DecimalFormat df = new DecimalFormat("000");
							DynamicObject projectStage = proStatus.getDynamicObject("projectstage");
							splitEntry.set("id", splitEntryIds[i]);
							// Numbers are W plus a three-digit zero-padded index, so the third
							// stage becomes W003; DecimalFormat adds digits past 999 instead of
							// truncating.
							splitEntry.set("splitentry_wbsnumber", String.format("W%s", df.format(i + 1)));
							splitEntry.set("splitentry_wbsname", projectStage.get("name"));
							splitEntry.set("splitentry_projectstatus", proStatus);
							splitEntry.set("splitentry_type", WBSTypeEnum.Single_Project.getValue());
							splitEntry.set("splitentry_schedule", proStatus.getBigDecimal("statuspercent"));
							// 项目阶段预填为里程碑
							splitEntry.set("splitentry_milestone", "YES");
							splitEntry.set("resourcewbsid", splitEntryIds[i]);
						}
					}
					this.getModel().updateEntryCache(splitEntries);
					this.getView().updateView("splitentry");
				}
				break;
			}
			case "splitentry_planstarttime":
			case "splitentry_planendtime":
				this.checkPlanTimeAndInitSub(propertyName, rowIndex);
				break;
			case "subcount":
				String splitMethod = (String)this.getModel().getValue("splitmethod");
				// Only the count method derives the row quantity from its sub counts. The parent
				// row comes from the cached current row because rowIndex here indexes the sub
				// grid, not the split grid.
				if (SplitMethodEnum.BY_COUNT.getValue().equals(splitMethod)) {
					int curSplitEntryRow = Integer.parseInt(this.getPageCache().get(CUR_SPLIT_ENTRY_ROW));
					this.calcSplitEntryCount(curSplitEntryRow);
					this.calcSubSplitEntryPercentage(curSplitEntryRow);
				}
				break;
			case "subdate":
				// A cleared period has nothing to compare, so the duplicate check is skipped.
				if (newValue != null) {
					this.checkSameSubDate((Date)newValue, rowIndex);
				}
				break;
			case "splitbycount":
				// Only unticking with existing sub rows prompts; ticking the box, or unticking
				// with no sub rows, changes nothing. The cancel branch ticks it again.
				if (!(Boolean)newValue && !checkSubEntryIsEmpty()) {
					this.getView().showConfirm(
							ResManager.loadKDString("WBS数量拆分明细已存在，继续操作将清空拆分数据，是否继续？",
									"ProjectInitializeBillPlugin_44", "pmgt-pmfs-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("splitbycount", this));
				}
				break;
			// WBS编码、WBS名称判重
			case "splitentry_wbsnumber":
				this.checkWbsNumberIsExist((String)newValue, rowIndex);
				break;
			case "splitentry_wbsname":
				// A return here ends the whole handler; this has the same effect as break because
				// nothing follows the switch.
				if (newValue == null) {
					return;
				}
				// The new name arrives as a multilingual collection in which each item pairs a
				// localeid with the text, so it is first rebuilt into a LocaleString for
				// comparison.
				LocaleDynamicObjectCollection newName = (LocaleDynamicObjectCollection)newValue;
				Map<String, String> nameMap = new HashMap<>(16);
				for (DynamicObject dyn : newName) {
					nameMap.put(dyn.getString("localeid"), dyn.getString("splitentry_wbsname"));
				}
				// 国际化值
				LocaleString newLocale = LocaleString.fromMap(nameMap);
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("splitentry");
				// 遍历单据体获取所有名称
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject dyn = entryEntity.get(i);
					ILocaleString oldLocale = dyn.getLocaleString("splitentry_wbsname");
					String sameName = getSameName(newLocale, oldLocale);
					// 名称重复
					if (sameName != null && i != rowIndex) {
						String detail = String.format(
								ResManager.loadKDString("第%2$s行与第%3$s行的WBS名称“%1$s”重复，请修改。",
										"ProjectInitializeBillPlugin_45", "pmgt-pmfs-formplugin", new Object[] {}), sameName,
								rowIndex + 1, i + 1);
						this.getView().showConfirm(
								ResManager.loadKDString("WBS名称已存在。", "ProjectInitializeBillPlugin_46",
										"pmgt-pmfs-formplugin", new Object[] {}),
								detail, MessageBoxOptions.OK, ConfirmTypes.Default,
								new ConfirmCallBackListener("splitentry_wbsname", this));
						// The duplicate name is cleared on the edited row; the dialog only
						// informs, because the cancel-style handling in confirmCallBack has no
						// branch for this id.
						this.getModel().setValue("splitentry_wbsname", null, rowIndex);
						this.getModel().updateEntryCache(entryEntity);
						this.getView().updateView();
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Compares the simplified Chinese, traditional Chinese and English values in that order and
	 * returns the first value that matches. It returns null when none of the three match, which
	 * callers treat as no duplicate.
	 */
	private String getSameName(LocaleString newLocale, ILocaleString oldLocale) {
		if (StringUtils.equals(newLocale.getLocaleValue_zh_CN(), oldLocale.getLocaleValue_zh_CN())) {
			return newLocale.getLocaleValue_zh_CN();
		} else if (StringUtils.equals(newLocale.getLocaleValue_zh_TW(), oldLocale.getLocaleValue_zh_TW())) {
			return newLocale.getLocaleValue_zh_TW();
		} else if (StringUtils.equals(newLocale.getLocaleValue_en(), oldLocale.getLocaleValue_en())) {
			return newLocale.getLocaleValue_en();
		} else {
			return null;
		}
	}

	/**
	 * Checks every other split row for the same WBS number and opens a confirm for each match; a
	 * null number never matches. In confirmCallBack, OK keeps the duplicate and cancel clears the
	 * number.
	 */
	protected void checkWbsNumberIsExist(String newValue, int rowIndex) {
		DynamicObjectCollection splitEntries =
				this.getModel().getEntryEntity("splitentry");
		for (int i = 0; i < splitEntries.size(); i++) {
			if (i != rowIndex && newValue != null
					&& newValue.equals(splitEntries.get(i).get("splitentry_wbsnumber"))) {
				this.getView().showConfirm(ResManager.loadKDString("WBS编码已存在。",
						"ProjectInitializeBillPlugin_47", "pmgt-pmfs-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("splitentry_wbsnumber", this));
			}
		}
	}

	/**
	 * Clears the sub rows under every split row, not only the current one, then refreshes the
	 * cache and the sub grid.
	 */
	protected void clearSubSplitEntry() {
		DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
		for (DynamicObject entry : splitEntry) {
			DynamicObjectCollection subSplitEntry = entry.getDynamicObjectCollection("subsplitentry");
			subSplitEntry.clear();
		}
		this.getModel().updateEntryCache(splitEntry);
		this.getView().updateView("subsplitentry");
	}

	/**
	 * 判断所有拆分行的subentry是否都为空
	 *
	 * @return 都为空时返回true
	 */
	protected boolean checkSubEntryIsEmpty() {
		// Returns false at the first split row that owns any sub row; an empty splitentry counts
		// as all empty.
		DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
		for (DynamicObject entry : splitEntry) {
			DynamicObjectCollection subSplitEntries = entry.getDynamicObjectCollection("subsplitentry");
			if (!CollectionUtils.isEmpty(subSplitEntries)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据拆分列表的数量计算subentry的占比
	 *
	 * @param curSplitEntryRow 拆分列表的rowIndex
	 */
	protected void calcSubSplitEntryPercentage(int curSplitEntryRow) {
		BigDecimal qty = (BigDecimal)this.getModel().getValue("splitentry_qty", curSplitEntryRow);
		DynamicObjectCollection subSplitEntry = this.getModel().getEntryRowEntity("splitentry", curSplitEntryRow)
				.getDynamicObjectCollection("subsplitentry");
		for (DynamicObject subWbs : subSplitEntry) {
			BigDecimal subCount =
					subWbs.getBigDecimal("subcount") == null ? BigDecimal.ZERO : subWbs.getBigDecimal("subcount");
			// Percentage equals subcount times 100 divided by the row quantity, rounded half-up to
			// two places; quantity 30 and subcount 10 gives 1000/30 = 33.33. A zero quantity
			// yields 0 instead of dividing.
			BigDecimal subPercentage = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
					: subCount.multiply(new BigDecimal(100)).divide(qty, 2, RoundingMode.HALF_UP);
			subWbs.set("subpercentage", subPercentage);
		}
		this.getView().updateView("subsplitentry");
	}

	/**
	 * 根据拆分列表的占比计算subentry的数量
	 *
	 * @param curSplitEntryRow 拆分列表的rowIndex
	 */
	protected void calcSubSplitEntryCount(int curSplitEntryRow) {
		BigDecimal qty = (BigDecimal)this.getModel().getValue("splitentry_qty", curSplitEntryRow);
		DynamicObjectCollection subSplitEntry = this.getModel().getEntryRowEntity("splitentry", curSplitEntryRow)
				.getDynamicObjectCollection("subsplitentry");
		for (DynamicObject subWbs : subSplitEntry) {
			BigDecimal subPercentage =
					subWbs.getBigDecimal("subpercentage") == null ? BigDecimal.ZERO
							: subWbs.getBigDecimal("subpercentage");
			// Count equals quantity divided by 100, times the percentage. Dividing by 100 always
			// terminates, so the unscaled divide cannot throw; quantity 250 at 40 percent gives
			// 2.5 × 40 = 100.0.
			BigDecimal subCount = qty.divide(new BigDecimal(100)).multiply(subPercentage);
			subWbs.set("subcount", subCount);
		}
		this.getView().updateView("subsplitentry");
	}

	/**
	 * 判断subentry中的日期不能重复
	 *
	 * @param newValue 新的日期
	 * @param rowIndex 日期变更的rowIndex
	 */
	protected void checkSameSubDate(Date newValue, int rowIndex) {
		// Two periods clash when they fall in the same unit of the chosen dimension; by month, the
		// 5th and the 20th of one month clash, but by day they do not. An unknown dimension never
		// clashes.
		String splitDimension = (String)this.getModel().getValue("splitdimension");
		DynamicObjectCollection subSplitEntry = this.getModel().getEntryEntity("subsplitentry");
		for (int i = 0; i < subSplitEntry.size(); i++) {
			Date subDate = subSplitEntry.get(i).getDate("subdate");
			if (subDate != null && i != rowIndex) {
				if ((SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)
						&& DateUtil.compareByMonth(newValue, subDate) == 0)
						|| (SplitDimensionEnum.BY_DAY.getValue().equals(splitDimension)
								&& DateUtil.compareByDay(newValue, subDate) == 0)
						|| (SplitDimensionEnum.BY_HOUR.getValue().equals(splitDimension)
								&& DateUtil.compareByHour(newValue, subDate) == 0)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("WBS的“期间”值不能有重复行。", "ProjectInitializeBillPlugin_11",
									"pmgt-pmfs-formplugin", new Object[] {}));
					// The sub row is cleared through the four-argument setValue, which addresses
					// the sub row inside the cached parent split row.
					int curSplitEntryRow = Integer.parseInt(this.getPageCache().get(CUR_SPLIT_ENTRY_ROW));
					this.getModel().setValue("subdate", null, rowIndex, curSplitEntryRow);
					return;
				}
			}
		}
	}

	/**
	 * 根据数量子表的数量计算拆分列表的数量
	 *
	 * @param curSplitEntryRow 拆分列表的rowIndex
	 */
	protected void calcSplitEntryCount(int curSplitEntryRow) {
		// Sums the sub counts of one split row, treating null as zero, and writes the total to the
		// row quantity; sub counts of 10, null and 5 give 15.
		DynamicObject wbsSplit = this.getModel().getEntryRowEntity("splitentry", curSplitEntryRow);
		DynamicObjectCollection subEntry = wbsSplit.getDynamicObjectCollection("subsplitentry");
		BigDecimal allCount = BigDecimal.ZERO;
		for (DynamicObject subWbsSplit : subEntry) {
			BigDecimal subCount =
					subWbsSplit.getBigDecimal("subcount") == null ? BigDecimal.ZERO
							: subWbsSplit.getBigDecimal("subcount");
			allCount = allCount.add(subCount);
		}
		this.getModel().setValue("splitentry_qty", allCount, curSplitEntryRow);
	}

	/**
	 * 根据时间类型动态显示拆分维度下拉框的值
	 */
	protected void changeSplitDimensionComboItemByTimeType() {
		String timeType = (String)this.getModel().getValue("timetype");
		ComboEdit splitDimension = this.getControl("splitdimension");
		List<ComboItem> comboItemList = new ArrayList<>(3);
		// The day time type offers month and day; the hour type offers only hour. Any other value
		// leaves the combo with no items.
		if (TimeTypeEnum.FORMAT2DAY.getValue().equals(timeType)) {
			comboItemList.add(new ComboItem(
					new LocaleString(ResManager.loadKDString("按月", "ProjectInitializeBillPlugin_12",
							"pmgt-pmfs-formplugin", new Object[] {})),
					SplitDimensionEnum.BY_MONTH.getValue()));
			comboItemList.add(new ComboItem(
					new LocaleString(ResManager.loadKDString("按日", "ProjectInitializeBillPlugin_13",
							"pmgt-pmfs-formplugin", new Object[] {})),
					SplitDimensionEnum.BY_DAY.getValue()));
		} else if (TimeTypeEnum.FORMAT2HOUR.getValue().equals(timeType)) {
			comboItemList.add(new ComboItem(
					new LocaleString(ResManager.loadKDString("按小时", "ProjectInitializeBillPlugin_14",
							"pmgt-pmfs-formplugin", new Object[] {})),
					SplitDimensionEnum.BY_HOUR.getValue()));
		}
		splitDimension.setComboItems(comboItemList);
	}

	/**
	 * Sets the default dimension for the new time type; it is called only after the user confirms
	 * the time type change and the rows are cleared.
	 */
	protected void changeSplitDimensionValueByTimeType() {
		String timeType = (String)this.getModel().getValue("timetype");
		if (TimeTypeEnum.FORMAT2DAY.getValue().equals(timeType)) {
			this.getModel().setValue("splitdimension", SplitDimensionEnum.BY_MONTH.getValue());
		} else if (TimeTypeEnum.FORMAT2HOUR.getValue().equals(timeType)) {
			this.getModel().setValue("splitdimension", SplitDimensionEnum.BY_HOUR.getValue());
		}
	}

	/**
	 * 检查计划时间，初始化数量子表
	 *
	 * @param propertyName 变更的计划时间字段
	 * @param rowIndex     拆分列表的rowIndex
	 */
	protected void checkPlanTimeAndInitSub(String propertyName, int rowIndex) {
		Date planStartTime = (Date)this.getModel().getValue("splitentry_planstarttime", rowIndex);
		Date planEndTime = (Date)this.getModel().getValue("splitentry_planendtime", rowIndex);
		String timeType = (String)this.getModel().getValue("timetype");
		// Nothing is checked until both plan times are set.
		if (planStartTime != null && planEndTime != null) {
			// Order is checked at the time type's granularity, so with the day type a start later
			// in the same day as the end is still accepted.
			if ((TimeTypeEnum.FORMAT2DAY.getValue().equals(timeType)
					&& DateUtil.compareByDay(planStartTime, planEndTime) > 0)
					|| (TimeTypeEnum.FORMAT2HOUR.getValue().equals(timeType)
							&& DateUtil.compareByHour(planStartTime, planEndTime) > 0)) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("“计划开始时间”不能晚于“计划完成时间”。",
										"ProjectInitializeBillPlugin_48", "pmgt-pmfs-formplugin", new Object[] {}));
				// The rejected edit is undone by clearing only the field the user just changed.
				this.getModel().setValue(propertyName, null);
			} else {
				this.initSubEntry(rowIndex, planStartTime, planEndTime);
			}
		}
	}

	/**
	 * 初始化数量子表，按月拆分时每月生成一行
	 *
	 * @param rowIndex      拆分列表的rowIndex
	 * @param planStartTime 计划开始时间
	 * @param planEndTime   计划完成时间
	 */
	protected void initSubEntry(int rowIndex, Date planStartTime, Date planEndTime) {
		Boolean splitByCount = (Boolean)this.getModel().getValue("splitbycount");
		String splitDimension = (String)this.getModel().getValue("splitdimension");
		DynamicObjectCollection subSplitEntry =
				this.getModel().getEntryRowEntity("splitentry", rowIndex).getDynamicObjectCollection("subsplitentry");
		// Month rows are generated only with split by count on, the month dimension, and no
		// existing sub rows, so rows the user already has are never overwritten; the Boolean is
		// unboxed here.
		if (splitByCount && subSplitEntry.size() == 0 && SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)) {
			int diffMonth = DateUtil.getDaysBetweenMonth(planStartTime, planEndTime);
			// 初始子表的wbs编码
			String wbsNumber = (String)this.getModel().getValue("splitentry_wbsnumber", rowIndex);
			Object wbsName = this.getModel().getValue("splitentry_wbsname", rowIndex);
			// One row is created per month from the plan start; if the helper returns 2, three
			// rows are made, each carrying the split row's WBS number and name.
			for (int i = 0; i < diffMonth + 1; i++) {
				DynamicObject subWbs = new DynamicObject(subSplitEntry.getDynamicObjectType());
				subWbs.set("subdate", DateUtil.getDateAfterAddMonth(planStartTime, i));
				subWbs.set("subwbsnumber", wbsNumber);
				subWbs.set("subwbsname", wbsName);
				subSplitEntry.add(subWbs);
			}
			this.getView().updateView("subsplitentry");
		}
	}

	/**
	 * 根据拆分维度设置数量拆分明细的日期格式
	 */
	protected void changeSubEntryDateMaskBySplitDimension() {
		String splitDimension = (String)this.getModel().getValue("splitdimension");
		Map<String, Object> map = new HashMap<>();
		EntryGrid subSplitEntry = this.getView().getControl("subsplitentry");
		// An unknown dimension adds no mask key, so only the editor type is set.
		if (SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)) {
			map.put("mask", "YYYY-MM");
		} else if (SplitDimensionEnum.BY_DAY.getValue().equals(splitDimension)) {
			map.put("mask", "YYYY-MM-DD");
		} else if (SplitDimensionEnum.BY_HOUR.getValue().equals(splitDimension)) {
			map.put("mask", "YYYY-MM-DD HH");
		}
		map.put("type", "datetime");
		subSplitEntry.setColumnProperty("subdate", "editor", map);
		// 重新设置期间字段为必录
		DateTimeEdit subDate = this.getControl("subdate");
		subDate.setMustInput(true);
	}

	/**
	 * 在执行操作前触发
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
			case "audit":
				// 审核时刷新所有行的层级
				this.refreshCollectionLevel(this.getModel().getEntryEntity("splitentry"));
				// 审核时将单据设置为执行版本
				this.getModel().setValue("executiveversion", true);
				// 强制更新缓存
				this.getModel().updateCache();
				break;
			case "deleteentry":
				int[] selRows = this.<TreeEntryGrid>getControl("splitentry").getSelectRows();
				// Deleting any project stage row cancels the whole delete, after showing which
				// rows are stage rows.
				if (this.checkProStageRow(selRows)) {
					args.setCancel(true);
					return;
				}
				// Throws a business exception when a selected WBS is referenced; that aborts the
				// delete before the header amount is touched.
				this.checkWBSIsReferenced(selRows);
				// Runs before the delete itself, while the selected rows still exist and their
				// amounts can still be read.
				this.updateHeadAmount(selRows);
				break;
			case "deletesubentry":
				selRows = new int[1];
				// Deleting a sub row is checked against its parent split row, which is the cached
				// current row.
				selRows[0] = Integer.parseInt(this.getPageCache().get(CUR_SPLIT_ENTRY_ROW));
				this.checkWBSIsReferenced(selRows);
				break;
			case NEW_SUB_ENTRY:
				DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("splitentry");
				// A new sub row needs a current split row to attach to.
				if (splitEntry.size() == 0 || entryCurrentRowIndex < 0) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请先选择一个项目拆分设置行。",
											"ProjectInitializeBillPlugin_49", "pmgt-pmfs-formplugin", new Object[] {}));
					args.setCancel(true);
				}
				break;
			case "addsubordinate":
				// 获取选中行
				EntryGrid entryGrid = this.getView().getControl("splitentry");
				selRows = entryGrid.getSelectRows();
				// addsubordinate in afterDoOperation reads selRows[0], so an empty selection must
				// be cancelled here.
				if (selRows.length < 1) {
					// 提示需要勾选数据
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择要执行的数据。",
											"ProjectInitializeBillPlugin_31", "pmgt-pmfs-formplugin", new Object[] {}));
					args.setCancel(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Messages are collected in a HashSet, so repeated texts collapse into one and the listed
	 * order is not fixed.
	 */
	private boolean checkProStageRow(int[] selRows) {
		DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
		Set<String> errorMsg = new HashSet<>();
		for (int row : selRows) {
			DynamicObject entry = splitEntry.get(row);
			DynamicObject proStage = entry.getDynamicObject("splitentry_projectstatus");
			if (proStage != null) {
				errorMsg
						.add(String.format(ResManager.loadKDString("“%s”节点为项目阶段数据，不可删除。",
								"ProjectInitializeBillPlugin_50", "pmgt-pmfs-formplugin", new Object[] {}),
								entry.getString("splitentry_wbsnumber")));
			}
		}
		if (!CollectionUtils.isEmpty(errorMsg)) {
			StringBuilder sb = new StringBuilder();
			for (String msg : errorMsg) {
				sb.append(msg);
				sb.append("\n");
			}
			this.getView().showTipNotification(sb.toString());
			return true;
		}
		return false;
	}

	/**
	 * 更新头部的金额
	 *
	 * @param selRows 删除的行
	 */
	protected void updateHeadAmount(int[] selRows) {
		// Subtracts each selected row's amount from the header estimate; an estimate of 1000 with
		// rows of 200 and 300 leaves 500.
		BigDecimal totalAmount = (BigDecimal)this.getModel().getValue("estamount");
		for (int i : selRows) {
			DynamicObject entry = this.getModel().getEntryRowEntity("splitentry", i);
			totalAmount = totalAmount.subtract(entry.getBigDecimal("splitentry_amount"));
		}
		this.getModel().setValue("estamount", totalAmount);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			case "levelup":
				// 处理上升层级逻辑
				this.upgradeRow(this.getView(), this.getModel());
				break;
			case "leveldown":
				// 处理下降层级逻辑
				this.downgradeRow(this.getView(), this.getModel());
				break;
			case "importexcel":
				// 导入项目拆分设置明细
				this.importTaskOperation();
				break;
			case "exportexcel":
				ProjectInitializeHelper.getInstance().exportModelEntry2Task(this.getView(),
						this.getModel().getDataEntity(true));
				break;
			case "newentry":
				// 新增明细行
				this.handleNewEntryRowData();
				break;
			case "addsubordinate": {
				// 新增下级明细行
				// 获取选中行
				DynamicObject model = this.getModel().getDataEntity(true);
				EntryGrid entryGrid = this.getView().getControl("splitentry");
				int[] selRows = entryGrid.getSelectRows();
				DynamicObjectCollection splitEntry =
						model.getDynamicObjectCollection("splitentry");
				DynamicObject newEntry = new DynamicObject(splitEntry.getDynamicObjectType());
				// The new row's id doubles as its resourcewbsid, stored as a string, which marks
				// the row as the origin of its own WBS.
				Object newEntryId = ProjectInitializeHelper.getInstance().createID(newEntry.getDynamicObjectType());
				newEntry.set("id", newEntryId);
				newEntry.set("resourcewbsid", String.valueOf(newEntryId));

				// 设置新增分录的pid为选中行id
				int currentIndex = selRows[0];
				DynamicObject currentEntry = splitEntry.get(currentIndex);
				newEntry.set("pid", currentEntry.getPkValue());

				// 插入新的WBS节点
				int maxRow = getMaxRowsByPid(currentEntry.getPkValue(), splitEntry);
				// 插在最后一个下级及其子结构之后
				DynamicObjectCollection lastChildChildren = new DynamicObjectCollection();
				this.getAllChildren(lastChildChildren, maxRow == 0 ? null : splitEntry.get(maxRow), splitEntry);
				// With no child, the row goes right after the parent; otherwise it goes after the
				// last child and that child's subtree. A parent at 2 whose last child sits at 5
				// with two descendants puts the new row at 8.
				splitEntry.add(maxRow == 0 ? currentIndex + 1 : maxRow + lastChildChildren.size() + 1, newEntry);

				this.refreshCollectionLevel(splitEntry);
				this.getModel().updateCache();
				entryGrid.setCollapse(false);
				this.getView().updateView("splitentry");
				break;
			}
			case "deletesubentry": {
				// After a sub row is removed, the row quantity is re-summed and, under the count
				// method, the percentages are recomputed against the new total.
				int curSplitEntryRow = Integer.parseInt(this.getPageCache().get(CUR_SPLIT_ENTRY_ROW));
				this.calcSplitEntryCount(curSplitEntryRow);
				String splitMethod = (String)this.getModel().getValue("splitmethod");
				if (SplitMethodEnum.BY_COUNT.getValue().equals(splitMethod)) {
					this.calcSubSplitEntryPercentage(curSplitEntryRow);
				}
				break;
			}
			case IMPORT_SUB_EXCEL:
				FormShowParameter importExcelFormParameter = new FormShowParameter();
				importExcelFormParameter.setFormId("pmfs_proinitsubentryimp");
				// The import form receives the current split row index, and its result returns
				// through closedCallBack under CALL_BACK_IMPORT_SUB_EXCEL.
				importExcelFormParameter.setCustomParam(CUR_SPLIT_ENTRY_ROW,
						this.getPageCache().get(CUR_SPLIT_ENTRY_ROW));
				importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
				importExcelFormParameter
						.setCloseCallBack(new CloseCallBack(this, CALL_BACK_IMPORT_SUB_EXCEL));
				this.getView().showForm(importExcelFormParameter);
				break;
			case EXPORT_SUB_EXCEL:
				ProjectInitializeSubEntryExcelSupport projectInitializeSubEntryExcelSupport =
						new ProjectInitializeSubEntryExcelSupport();
				// Export parameters point the support class at this page and at the sub-entry of
				// this bill type; it returns a URL that is handed to the browser for download.
				Map<String, Object> params = new HashMap<>();
				params.put("parentpageid", this.getView().getPageId());
				params.put("isExportData", true);
				params.put("entitynumber", "pmfs_projectinitialize");
				params.put("entryKey", "subsplitentry");
				String url = projectInitializeSubEntryExcelSupport.executeExportTask(params);
				this.getView().download(url);
				break;
			default:
				break;
		}
	}

	/**
	 * 处理上升层级逻辑
	 *
	 * @param view  视图
	 * @param model 数据模型
	 */
	public void upgradeRow(IFormView view, IDataModel model) {
		// 获取选中行
		EntryGrid entryGrid = this.getView().getControl("splitentry");
		int[] selRows = entryGrid.getSelectRows();
		if (selRows.length <= 0) {
			// 提示需要勾选数据
			view.showMessage(ResManager.loadKDStringExt("请先选中行", "ProjectInitializeBillPlugin_1", "pmgt-pmfs-formplugin",
					new Object[] {}));
		} else {
			// Upgrading moves each selected row up one level, so that it becomes a sibling of its
			// old parent.
			DynamicObjectCollection splitEntries = model.getEntryEntity("splitentry");
			StringBuilder sb = new StringBuilder();
			Long oldParentEntryId = 0L;
			Map<DynamicObject, Long> finalSelRows = new LinkedHashMap<>(10);
			// 处理选中行
			for (int selRow : selRows) {
				DynamicObject currentEntry = splitEntries.get(selRow);
				// 旧的父节点id
				oldParentEntryId = currentEntry.getLong("pid");
				// A pid of 0 marks a root row, which has no higher level to reach; it is reported
				// and skipped.
				if (oldParentEntryId == 0L) {
					sb.append(String.format(
							ResManager.loadKDString("“%s”为根节点，无法升级。",
									"ProjectInitializeBillPlugin_51", "pmgt-pmfs-formplugin", new Object[] {}),
							currentEntry.getString("splitentry_wbsnumber")));
					sb.append("\n");
					continue;
				}
				// The LinkedHashMap keeps rows in selection order together with each row's old
				// parent id, both needed for the later move.
				finalSelRows.put(currentEntry, oldParentEntryId);
				// 获取当前分录父节点分录
				int preIndex = selRow - 1;
				while (!oldParentEntryId.equals(splitEntries.get(preIndex).getLong("id"))) {
					preIndex--;
				}
				DynamicObject parentEntry = splitEntries.get(preIndex);
				Long newParentEntryId = parentEntry.getLong("pid");
				// Taking the grandparent's pid makes the row a sibling of its old parent.
				currentEntry.set("pid", newParentEntryId);
			}

			for (Map.Entry<DynamicObject, Long> selRow : finalSelRows.entrySet()) {
				// 处理下方行等级，行号取移动后的当前位置
				this.refreshCollectionLevel(splitEntries.indexOf(selRow.getKey()), selRow.getValue(), splitEntries);
			}
			// 刷新层级
			this.refreshCollectionLevel(splitEntries);
			// 需要处理缓存
			model.updateCache();
			// 使行展开
			entryGrid.setCollapse(false);
			view.updateView("splitentry");
			if (StringUtils.isNotEmpty(sb.toString())) {
				view.showTipNotification(sb.toString());
			}
		}

	}

	/**
	 * 处理下降层级逻辑
	 *
	 * @param view  视图
	 * @param model 数据模型
	 */
	public void downgradeRow(IFormView view, IDataModel model) {
		// 获取选中行
		EntryGrid entryGrid = view.getControl("splitentry");
		int[] selRows = entryGrid.getSelectRows();
		if (selRows.length <= 0) {
			// 提示需要勾选数据
			view.showTipNotification(ResManager.loadKDString("请先选中行", "ProjectInitializeBillPlugin_1",
					"pmgt-pmfs-formplugin", new Object[] {}));
		} else {
			DynamicObjectCollection splitEntries = model.getEntryEntity("splitentry");
			for (int selRow : selRows) {
				DynamicObject splitEntry = splitEntries.get(selRow);
				Long parentId = splitEntry.getLong("pid");
				DynamicObject proStage = splitEntry.getDynamicObject("splitentry_projectstatus");
				// Project stage rows keep their place in the tree and are skipped with a tip.
				if (proStage != null) {
					view.showTipNotification(String.format(
							ResManager.loadKDString("“%s”节点为项目阶段数据，不可降级。",
									"ProjectInitializeBillPlugin_52", "pmgt-pmfs-formplugin", new Object[] {}),
							splitEntry.getString("splitentry_wbsnumber")));
					continue;
				}
				if (selRow == 0) {
					// 首行，不可降级
					view.showTipNotification(
							String.format(ResManager.loadKDString("“%s”为本级节点的首个节点，不可降级。",
									"ProjectInitializeBillPlugin_53", "pmgt-pmfs-formplugin", new Object[] {}),
									splitEntry.getString("splitentry_wbsnumber")));
					continue;
				}
				DynamicObject preEntry = splitEntries.get(selRow - 1);
				Long preEntryId = preEntry.getLong("id");
				// When the row directly above is its parent, the row is a first child and has no
				// earlier sibling to sit under.
				if (parentId.equals(preEntryId)) {
					view.showTipNotification(
							String.format(ResManager.loadKDString("“%s”节点为本级节点的首个节点，不可降级。",
									"ProjectInitializeBillPlugin_54", "pmgt-pmfs-formplugin", new Object[] {}),
									splitEntry.getString("splitentry_wbsnumber")));
					continue;
				}
				// Searches upward for the nearest row at the same level, the previous sibling, and
				// makes it the new parent. For A (level 1), A1 (level 2) and B (level 1),
				// downgrading B skips A1 and lands on A.
				int currentLevel = splitEntry.getInt("level");
				int preIndex = selRow - 1;
				while (currentLevel != preEntry.getInt("level")) {
					preIndex--;
					preEntry = splitEntries.get(preIndex);
					if (preIndex == -1) {
						break;
					}
				}
				preEntry = splitEntries.get(preIndex);
				preEntryId = preEntry.getLong("id");
				// 设置父节点
				splitEntry.set("pid", preEntryId);
				// 设置当前层级
				splitEntry.set("level", currentLevel + 1);
			}
			// 刷新层级
			this.refreshCollectionLevel(splitEntries);
			// 需要处理缓存
			model.updateCache();
			// 使行展开
			entryGrid.setCollapse(false);
			view.updateView("splitentry");
		}
	}

	/**
	 * 子页面返回
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			case PMFS_PROJECTINITEXCELIMP:
				if (null != evt.getReturnData()) {
					// The import form returns the rows as a JSON array, which the helper writes
					// into splitentry.
					JSONArray jsonArray = JSONArray.parseArray(evt.getReturnData().toString());
					ProjectInitializeHelper.getInstance().importTask2ModelEntry(this.getModel(),
							this.getView(), jsonArray);
					boolean splitByCount = (Boolean)this.getModel().getValue("splitbycount");
					String splitDimension = (String)this.getModel().getValue("splitdimension");
					// Month rows are generated only under split by count with the month dimension;
					// initSubEntry also skips rows that already own sub rows.
					if (!splitByCount || !SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)) {
						return;
					}
					DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
					for (int index = 0; index < splitEntry.size(); index++) {
						Date planStartTime = (Date)this.getModel().getValue("splitentry_planstarttime", index);
						Date planEndTime = (Date)this.getModel().getValue("splitentry_planendtime", index);
						if (planStartTime != null && planEndTime != null) {
							this.initSubEntry(index, planStartTime, planEndTime);
						}
					}
				}
				break;
			case CALL_BACK_IMPORT_SUB_EXCEL:
				if (null != evt.getReturnData()) {
					// The sub-entry import form returns its rows serialized as a string.
					this.subExcelCloseCallBack(String.valueOf(evt.getReturnData()));
					this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
							"ProjectInitializeBillPlugin_36", "pmgt-pmfs-formplugin", new Object[] {}));
				}
				break;
			default:
				break;
		}
	}

	protected void subExcelCloseCallBack(String returnData) {
		if (null != returnData) {
			// Every split row's sub rows are cleared first, so the import replaces rather than
			// merges. The sub row type is taken from the first row, which is why an empty entry
			// returns early.
			DynamicObjectCollection entries = this.getModel().getEntryEntity("splitentry");
			if (entries.isEmpty()) {
				return;
			}
			// 清空所有subentry的值
			for (DynamicObject entry : entries) {
				DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subsplitentry");
				subEntries.clear();
			}

			DynamicObjectType subEntryDt =
					entries.get(0).getDynamicObjectCollection("subsplitentry").getDynamicObjectType();
			Object[] customObjectEntries = DynamicObjectSerializeUtil.deserialize(returnData, subEntryDt);
			List<DynamicObject> importEntities =
					Arrays.stream(customObjectEntries).map(item -> (DynamicObject)item).collect(Collectors.toList());
			for (DynamicObject importSubEntry : importEntities) {
				for (DynamicObject entry : entries) {
					// An imported row is attached to every split row whose WBS number matches it;
					// a row with no matching number is dropped. The name always comes from the
					// split row, not from the file.
					if (importSubEntry.getString("subwbsnumber").equals(entry.getString("splitentry_wbsnumber"))) {
						DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subsplitentry");
						DynamicObject newSubEntry = subEntries.addNew();
						newSubEntry.set("subdate", importSubEntry.get("subdate"));
						newSubEntry.set("subcount", importSubEntry.get("subcount"));
						newSubEntry.set("subpercentage", importSubEntry.get("subpercentage"));
						newSubEntry.set("subwbsnumber", importSubEntry.get("subwbsnumber"));
						newSubEntry.set("subwbsname", entry.get("splitentry_wbsname"));
						newSubEntry.set("subremark", importSubEntry.get("subremark"));
					}
				}
			}
			// After the import, each row is recomputed: the count method re-sums the quantity and
			// then derives percentages, while the percentage method derives counts from the
			// existing quantity.
			for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
				String splitMethod = (String)this.getModel().getValue("splitmethod");
				if (SplitMethodEnum.BY_COUNT.getValue().equals(splitMethod)) {
					this.calcSplitEntryCount(rowIndex);
					this.calcSubSplitEntryPercentage(rowIndex);
				} else if (SplitMethodEnum.BY_PERCENTAGE.getValue().equals(splitMethod)) {
					this.calcSubSplitEntryCount(rowIndex);
				}
			}
		}
	}

	/**
	 * 确认回调函数
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String actionId = evt.getCallBackId();
		switch (actionId) {
			case PMFS_PROJECTINITEXCELIMP:
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					this.showImportExcelForm();
				}
				break;
			case "timetype":
				// Yes wipes both entries and resets the masks, the dimension options and the
				// default dimension. Cancel restores the cached value in init mode, so
				// propertyChanged does not fire again and prompt a second time.
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					this.getModel().deleteEntryData("splitentry");
					this.getModel().deleteEntryData("subsplitentry");
					this.changeEntryDateMaskByTimeType();
					this.changeSplitDimensionComboItemByTimeType();
					this.changeSplitDimensionValueByTimeType();
				} else {
					this.getModel().beginInit();
					this.getModel().setValue("timetype", this.getPageCache().get("timetype"));
					this.getModel().endInit();
					this.getView().updateView();
				}
				break;
			case "splitmethod":
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					this.clearSubSplitEntry();
				} else {
					// The cached method is restored in init mode, so restoring it does not trigger
					// another confirm.
					String splitMethod = this.getPageCache().get("splitmethod");
					this.getModel().beginInit();
					this.getModel().setValue("splitmethod", splitMethod);
					this.getModel().endInit();
					this.getView().updateView("splitmethod");
				}
				break;
			case "splitdimension":
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					// The mask is switched before the clear so that later sub rows use the new
					// period format.
					this.changeSubEntryDateMaskBySplitDimension();
					this.clearSubSplitEntry();
				} else {
					String splitDimension = this.getPageCache().get("splitdimension");
					this.getModel().beginInit();
					this.getModel().setValue("splitdimension", splitDimension);
					this.getModel().endInit();
					this.getView().updateView("splitdimension");
				}
				break;
			case "splitbycount":
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					this.clearSubSplitEntry();
				} else {
					// Re-ticking goes through a normal setValue; the resulting change event sees
					// true and does not prompt again.
					this.getModel().setValue("splitbycount", true);
				}
				break;
			case "splitentry_wbsnumber":
				// OK keeps the duplicate number; cancel clears it and refreshes the cell at the
				// cached current row.
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					this.getModel().beginInit();
					this.getModel().setValue("splitentry_wbsnumber", null);
					this.getModel().endInit();
					this.getView().updateView("splitentry_wbsnumber",
							Integer.parseInt(this.getPageCache().get(CUR_SPLIT_ENTRY_ROW)));
				}
				break;
			case "project":
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					this.getModel().deleteEntryData("splitentry");
				} else {
					this.getModel().beginInit();
					// The project is restored from the cached id string, in init mode, so the
					// clearing logic in propertyChanged does not run again.
					this.getModel().setValue("project", this.getPageCache().get(OLD_PROJECT));
					this.getModel().endInit();
					this.getView().updateView("project");
				}
				break;
			default:
				break;
		}
	}

	protected void handleNewEntryRowData() {
		// 新增明细行
		DynamicObject model = this.getModel().getDataEntity(true);
		EntryGrid entryGrid = this.getView().getControl("splitentry");
		int[] selRows = entryGrid.getSelectRows();
		DynamicObjectCollection splitEntry =
				model.getDynamicObjectCollection("splitentry");
		// The new row has no pid, so it is appended as a root row at the end; its id is reused as
		// resourcewbsid.
		DynamicObject newEntry = new DynamicObject(splitEntry.getDynamicObjectType());
		Object newEntryId = ProjectInitializeHelper.getInstance().createID(newEntry.getDynamicObjectType());
		newEntry.set("id", newEntryId);
		newEntry.set("resourcewbsid", String.valueOf(newEntryId));
		// 新增末尾
		splitEntry.add(splitEntry.size(), newEntry);
		// 设置行层级
		this.refreshCollectionLevel(splitEntry);
		// 需要处理缓存
		this.getModel().updateCache();
		// 使行展开
		entryGrid.setCollapse(false);
		this.getView().updateView("splitentry");
		// Rebuilding the grid drops the selection, so the first selected row is selected again.
		if (selRows.length > 0) {
			// 保持原选中行
			entryGrid.selectRows(selRows[0]);
		}

	}

	/**
	 * 获取pid最大行的下标
	 *
	 * @param pkValue:父节点
	 * @return 该父节点下最后一个子节点的下标，没有时为0
	 */
	protected int getMaxRowsByPid(Object pkValue, DynamicObjectCollection splitEntry) {
		int maxRow = 0;
		for (int i = 0; i < splitEntry.size(); i++) {
			// The pk is cast to Long and unboxed for the comparison, so it must be a Long; the
			// last index whose pid matches wins, and 0 means no child.
			if (splitEntry.get(i).getLong("pid") == (Long)pkValue && i > maxRow) {
				maxRow = i;
			}
		}
		return maxRow;
	}

	/**
	 * 填充复制数据
	 *
	 * @param resourceModel 源单据
	 */
	protected void fillReviseModel(DynamicObject resourceModel) {
		this.getModel().setValue("resourceprojectinitid", resourceModel.getPkValue());
		this.getModel().setValue("project", resourceModel.get("project"));
		this.getModel().setValue("projectkind", resourceModel.get("projectkind"));
		this.getModel().setValue("org", resourceModel.get("org"));
		// The version moves one past the source, so revising version 3 gives version 4;
		// executiveversion stays false until this bill is audited.
		this.getModel().setValue("version", resourceModel.getInt("version") + 1);
		this.getModel().setValue("estamount", resourceModel.get("estamount"));
		this.getModel().setValue("currency", resourceModel.get("currency"));
		this.getModel().setValue("timetype", resourceModel.get("timetype"));
		this.getModel().setValue("description", resourceModel.get("description"));
		this.getModel().setValue("executiveversion", false);
		this.getModel().setValue("splitbycount", resourceModel.get("splitbycount"));
		// 初始化模式下赋值，不触发值变更事件
		this.getModel().beginInit();
		this.getModel().setValue("splitdimension", resourceModel.get("splitdimension"));
		this.getModel().setValue("splitmethod", resourceModel.get("splitmethod"));
		this.getModel().endInit();
		DynamicObjectCollection resourceSplitEntry =
				resourceModel.getDynamicObjectCollection("splitentry");
		DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
		splitEntry.clear();
		// 原id和变更后的id的映射,用于pid的设置
		Map<Long, Long> newIdMapping = new HashMap<>(10);
		Map<Long, Long> newIdOldParentMapping = new HashMap<>(10);
		for (DynamicObject resourceEntry : resourceSplitEntry) {
			Long newId = ProjectInitializeHelper.getInstance().createID(resourceEntry.getDynamicObjectType());
			newIdMapping.put(resourceEntry.getLong("id"), newId);
			newIdOldParentMapping.put(newId, resourceEntry.getLong("pid"));
			DynamicObject entry = splitEntry.addNew();
			entry.set("id", newId);
			this.fillReviseEntryModel(entry, resourceEntry);
		}
		// 最后设置parentId,newIdOldParentMapping中保存了新id以及对应的旧的父节点id
		for (DynamicObject entry : splitEntry) {
			Long oldParentId = newIdOldParentMapping.get(Long.valueOf(entry.getPkValue().toString()));
			if (oldParentId != null) {
				entry.set("pid", newIdMapping.get(oldParentId));
			}
		}
		TreeEntryGrid treeEntryGrid = this.getView().getControl("splitentry");
		treeEntryGrid.setCollapse(false);
		// 设置附件
		FileAttachmentHelper.copyFileFromAToB(resourceModel.getDynamicObjectType().toString(),
				resourceModel.getPkValue(), ATTACHMENTPANEL, this.getView().getEntityId(),
				this.getModel().getDataEntity().getPkValue(), ATTACHMENTPANEL);
	}

	/**
	 * 填充复制后entry的数据
	 *
	 * @param newEntry      新分录
	 * @param resourceEntry 源分录
	 */
	protected void fillReviseEntryModel(DynamicObject newEntry, DynamicObject resourceEntry) {
		// 层级
		newEntry.set("level", resourceEntry.get("level"));
		// 是否末级
		newEntry.set("isleaf", resourceEntry.get("isleaf"));
		// WBS任务Id
		long resourceWbsId = resourceEntry.getLong("resourcewbsid");
		// resourcewbsid keeps the WBS identity across revisions: a source row with none passes on
		// its own pk, otherwise the value is carried forward. A version-1 row with id 500 gives
		// its version-2 copy resourcewbsid 500.
		if (resourceWbsId == 0) {
			newEntry.set("resourcewbsid", resourceEntry.getPkValue());
		} else {
			newEntry.set("resourcewbsid", resourceWbsId);
		}
		// WBS编码
		newEntry.set("splitentry_wbsnumber", resourceEntry.get("splitentry_wbsnumber"));
		// WBS名称
		newEntry.set("splitentry_wbsname", resourceEntry.get("splitentry_wbsname"));
		// 项目阶段
		newEntry.set("splitentry_projectstatus", resourceEntry.get("splitentry_projectstatus"));
		// 类型
		newEntry.set("splitentry_type", resourceEntry.get("splitentry_type"));
		// 是否为里程碑
		newEntry.set("splitentry_milestone", resourceEntry.get("splitentry_milestone"));
		// 计划开始时间
		newEntry.set("splitentry_planstarttime", resourceEntry.get("splitentry_planstarttime"));
		// 计划完成时间
		newEntry.set("splitentry_planendtime", resourceEntry.get("splitentry_planendtime"));
		// 数量
		newEntry.set("splitentry_qty", resourceEntry.get("splitentry_qty"));
		// 计量单位
		newEntry.set("splitentry_unit", resourceEntry.get("splitentry_unit"));
		// 单价
		newEntry.set("splitentry_price", resourceEntry.get("splitentry_price"));
		// 金额
		newEntry.set("splitentry_amount", resourceEntry.get("splitentry_amount"));
		// 备注
		newEntry.set("splitentry_remark", resourceEntry.get("splitentry_remark"));
		// 进度
		newEntry.set("splitentry_schedule", resourceEntry.get("splitentry_schedule"));
		// 完工金额
		newEntry.set("splitentry_completeamt", resourceEntry.get("splitentry_completeamt"));
		// 处理子表
		DynamicObjectCollection newSubSplitEntry = newEntry.getDynamicObjectCollection("subsplitentry");
		// Sub rows are copied field by field into new rows, so they get fresh rows under the new
		// entry.
		for (DynamicObject resourceSubWbs : resourceEntry.getDynamicObjectCollection("subsplitentry")) {
			DynamicObject newSubWbs = newSubSplitEntry.addNew();
			// 期间
			newSubWbs.set("subdate", resourceSubWbs.get("subdate"));
			// 数量
			newSubWbs.set("subcount", resourceSubWbs.get("subcount"));
			// 占比
			newSubWbs.set("subpercentage", resourceSubWbs.get("subpercentage"));
			// WBS编码
			newSubWbs.set("subwbsnumber", resourceSubWbs.get("subwbsnumber"));
			// WBS名称
			newSubWbs.set("subwbsname", resourceSubWbs.get("subwbsname"));
			// 备注
			newSubWbs.set("subremark", resourceSubWbs.get("subremark"));
		}
	}

	/**
	 * 显示导入excel界面
	 */
	protected void showImportExcelForm() {
		// The import result comes back through closedCallBack under PMFS_PROJECTINITEXCELIMP.
		FormShowParameter importExcelFormParameter = new FormShowParameter();
		importExcelFormParameter.setFormId(PMFS_PROJECTINITEXCELIMP);
		importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
		importExcelFormParameter
				.setCloseCallBack(new CloseCallBack(this, PMFS_PROJECTINITEXCELIMP));
		this.getView().showForm(importExcelFormParameter);
	}

	/**
	 * 将升级行及其子结构移动到原父节点子结构之后
	 *
	 * @param rowIndex         升级行的rowIndex
	 * @param oldParentEntryId 原父节点id
	 * @param splitEntries     分录集合
	 */
	protected void refreshCollectionLevel(int rowIndex, long oldParentEntryId, DynamicObjectCollection splitEntries) {
		// Relies on the row's pid already pointing to its new parent, so the old parent's subtree
		// no longer includes it. For P, X under P, X1 under X and Q under P, upgrading X leaves P
		// and Q, and then inserts X and X1 after Q.
		int oldParentIndex = 0;
		DynamicObject currentRow = splitEntries.get(rowIndex);
		DynamicObjectCollection childChildren = new DynamicObjectCollection();
		DynamicObjectCollection parentChildren = new DynamicObjectCollection();
		// 获取所有子结构
		this.getAllChildren(childChildren, currentRow, splitEntries);
		// 先移除当前、子结构，再重新插入
		splitEntries.remove(currentRow);
		splitEntries.removeAll(childChildren);
		// 查询出来父节点的索引
		for (int i = 0; i < splitEntries.size(); i++) {
			DynamicObject wbsEntry = splitEntries.get(i);
			if (wbsEntry.getLong("id") == oldParentEntryId) {
				oldParentIndex = i;
				break;
			}
		}
		// 获取所有父子结构
		this.getAllChildren(parentChildren, splitEntries.get(oldParentIndex), splitEntries);
		// 获取变更后的父节点索引
		int newIndex = 0;
		int newChildIndex = 0;
		if (oldParentIndex == splitEntries.size()) {
			newIndex = oldParentIndex;
		} else {
			// The insert point is after the old parent and its whole remaining subtree.
			newIndex = oldParentIndex + parentChildren.size() + 1;
		}
		newChildIndex = newIndex + 1;
		splitEntries.add(newIndex, currentRow);
		// 有子节点
		if (!childChildren.isEmpty()) {
			// Descendants go in right after the moved row, keeping the subtree in order.
			splitEntries.addAll(newChildIndex, childChildren);
		}

	}

	/**
	 * 递归获取所有的子结构集合
	 *
	 * @param children     :子结构集合
	 * @param parentObject :父节点
	 * @param entities     :分录集合
	 */
	protected void getAllChildren(DynamicObjectCollection children, DynamicObject parentObject,
			DynamicObjectCollection entities) {
		// Collects descendants depth-first, each child followed by its own subtree, which matches
		// the grid's tree order; a null parent or an id of 0 adds nothing.
		if (parentObject == null || parentObject.getLong("id") == 0) {
			return;
		}
		for (DynamicObject entity : entities) {
			if (parentObject.getLong("id") == entity.getLong("pid")) {
				children.add(entity);
				this.getAllChildren(children, entity, entities);
			}
		}
	}

	/**
	 * 刷新分录层级
	 *
	 * @param splitEntries 分录集合
	 */
	protected void refreshCollectionLevel(DynamicObjectCollection splitEntries) {
		// 依次设置层级,初始层级为1
		Map<Long, DynamicObject> data = new HashMap<>(splitEntries.size());
		int index = 1;
		// A single pass that relies on every parent preceding its children. Each root row is set
		// to level 1 and leaf true, and a later child sets its parent's leaf flag to false; a row
		// that has a parent keeps its existing isleaf unless a later row names it as parent.
		for (DynamicObject entry : splitEntries) {
			// 父节点id
			Long parentEntryId = entry.getLong("pid");
			if (data.get(parentEntryId) != null) {
				// 子层级等级为父层级层级+1
				entry.set("level", data.get(parentEntryId).getInt("level") + 1);
				// 因为存在子级,所以设置父的[isleaf]为false
				data.get(parentEntryId).set("isleaf", Boolean.FALSE);
			} else {
				// 如果没有父节点,初始化层级为1
				entry.set("level", 1);
				entry.set("isleaf", Boolean.TRUE);
			}
			// 设置行序号
			entry.set("seq", index);
			data.put(entry.getLong("id"), entry);
			index++;
		}
	}

	protected void checkWBSIsReferenced(int[] selRows) {
		// 删除前校验所选行的WBS是否已被引用，已引用则不允许删除
		DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("splitentry");
		Set<String> errorMsg = new HashSet<>();
		for (int row : selRows) {
			DynamicObject entry = splitEntry.get(row);
			// Rows with resourcewbsid 0 have no WBS to check; every referenced number is gathered
			// into one exception, which stops the operation.
			long wbsId = entry.getLong("resourcewbsid");
			if (wbsId != 0L && ProjectInitializeHelper.getInstance().checkWBSIsReferenced(wbsId)) {
				errorMsg.add(entry.getString("splitentry_wbsnumber"));
			}
		}
		if (!CollectionUtils.isEmpty(errorMsg)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("WBS编号“%s”已引用，不可删除。",
							"ProjectInitializeBillPlugin_55", "pmgt-pmfs-formplugin", new Object[] {}),
							String.join(",", errorMsg.toArray(new String[0]))));
		}

	}

	protected void importTaskOperation() {
		int size = this.getModel().getEntryRowCount("splitentry");
		// With no rows the import form opens at once; otherwise the confirm's Yes branch opens it,
		// and the import replaces the existing rows.
		if (size == 0) {
			this.showImportExcelForm();
		} else {
			this.getView()
					.showConfirm(
							ResManager.loadKDString("导入项目拆分设置将清空现有设置，是否继续？",
									"ProjectInitializeBillPlugin_56", "pmgt-pmfs-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(PMFS_PROJECTINITEXCELIMP, this));
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control control = (Control)evt.getSource();
		if (StringUtils.equals("splitentry", control.getKey())) {
			// A click outside any row reports -1, which is stored as row 0 so the cached index
			// always stays valid.
			int curSplitEntryRow = evt.getRow() == -1 ? 0 : evt.getRow();
			this.getPageCache().put(CUR_SPLIT_ENTRY_ROW, String.valueOf(curSplitEntryRow));
		}
	}
}
