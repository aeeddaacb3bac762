/*
 * Drives the edit form of a physical-progress report bill. It keeps the period field's mask and
 * text in line with the period type. It fills WBS plan times and per-period investment and
 * progress from audited reports, and restricts WBS lookups to the bill's project. It switches
 * between a single header WBS and a multi-WBS entry grid, with the rows' progress images shown in
 * a picture panel. Project-wide investment totals are recomputed from audited reports. A multi-WBS
 * toggle is stored in the page cache under NEW_MUTI_WBS by mutiWbsChange and read back by
 * mutiWbsConfirmCallBack once the confirm dialog is answered.
 */
package kd.pmgt.pmfs.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.DateControlHelper;
import kd.pmgt.pmbs.business.utils.DateUtils;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.imageProgressreport.PeriodTypeEnum;
import kd.pmgt.pmbs.common.enums.projectinitialize.SplitDimensionEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmfs.business.helper.ProjectInitializeHelper;
import kd.pmgt.pmfs.common.enums.TimeTypeEnum;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsBillPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * @description: 形象进度录入编辑插件
 */
public class ImageProgressReportEditPlugin extends AbstractPmfsBillPlugin implements
		BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Used only by resetPictureList to log each image URL it resolves for the picture panel.
	 */
	protected static final Log LOG = LogFactory.getLog(ImageProgressReportEditPlugin.class);
	/**
	 * Period masks chosen by getDateTimeFormatString; the same mask shows the period control and
	 * parses periodstr back into a date in periodStrUpdatePeriod.
	 */
	protected static final String MONTH_MASK = "yyyy-MM";
	protected static final String DAY_MASK = "yyyy-MM-dd";
	protected static final String HOUR_MASK = "yyyy-MM-dd HH:mm:ss";
	protected static final String MINUTE_MASK = "yyyy-MM-dd HH:mm";
	/**
	 * Operation keys; DELETE_ENTRY and NEW_ENTRY are matched in afterDoOperation to keep the
	 * picture panel on the selected row.
	 */
	protected static final String DO_SUBMIT = "dosubmit";
	protected static final String DELETE_ENTRY = "deleteentry";
	protected static final String NEW_ENTRY = "newentry";
	protected static final String CurrencyField="currencyfield";
	/**
	 * WBS_ENTRY_FLEX is the multi-WBS entry panel toggled by showOrHideEntry; FS_BASE_INFO is
	 * refreshed there after header WBS fields are cleared silently.
	 */
	protected static final String WBS_ENTRY_FLEX="wbsentryflex";
	protected static final String FS_BASE_INFO="fs_baseinfo";
	/**
	 * Confirm callback ids routed by confirmCallBack; NEW_MUTI_WBS is the page-cache key holding
	 * the pending mutiwbs value until the dialog is answered.
	 */
	protected static final String MUTI_WBS_CONFIRM_CALL_BACK="mutiWbsConfirmCallBack";
	protected static final String SAME_PERIOD_CONFIRM_CALL_BACK="samePeriod";
	protected static final String NEW_MUTI_WBS="newMutiWbs";
	/**
	 * Picture panel, its image list and its title label; the panel starts hidden after binding and
	 * is shown by resetPictureList only for rows that hold images.
	 */
	protected static final String PICTURE_FLEX="pictureflex";
	protected static final String PICTURE_LIST="picturelist";
	protected static final String PICTURE_TIP="picturetip";
	/**
	 * Registers this plugin as the F7 filter for both WBS fields and as the row-click listener of
	 * the entry grid. Each control is null-checked, so a layout without one of them still loads.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit wbs = this.getView().getControl("wbs");
		if (wbs != null) {
			wbs.addBeforeF7SelectListener(this);
		}

		BasedataEdit entryWbs = this.getView().getControl("entrywbs");
		if (entryWbs != null) {
			entryWbs.addBeforeF7SelectListener(this);
		}
		EntryGrid entryEntity=this.getView().getControl("entryentity");
		if(entryEntity!=null){
			entryEntity.addRowClickListener(this);
		}

	}

	/**
	 * Order matters: the period mask is set first, then the start/end masks from the project's
	 * initialization, then field visibility. Totals and WBS progress are refreshed only for
	 * temp-saved bills; submitted or audited bills keep their stored values.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.periodDateFormat();
		DynamicObject project=(DynamicObject)getModel().getValue("project");
		Date period=(Date)getModel().getValue("period");
		this.changeStartAndEndTimeFormat(project);
		this.showOrHideEntry((Boolean)getModel().getValue("mutiwbs"));
		this.showOrHideSplitByCountField();
		this.getView().setVisible(false,PICTURE_FLEX);

		String billStatus=(String)getModel().getValue("billstatus");
		if(StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())){
			getProjectInvestCompletion(project,period);
			this.currentProgressChanged();
		}

	}

	/**
	 * Compares the stored cumulative progress with each WBS's current schedule and overwrites any
	 * value that differs, listing every changed WBS in one tip. The multi-WBS path writes straight
	 * onto the data entity rows instead of through setValue, so it must call updateEntryCache and
	 * updateView to push the new values to the grid. The single-WBS path uses setValue on the
	 * header field.
	 */
	protected void currentProgressChanged() {
		boolean multiWbs = (boolean) this.getModel().getValue("mutiwbs");
		if (multiWbs) {
			DynamicObjectCollection wbsEntries = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			StringBuilder tipsMsg = new StringBuilder();
			for (DynamicObject wbsEntry : wbsEntries) {
				DynamicObject wbs = wbsEntry.getDynamicObject("entrywbs");
				// Rows with no WBS chosen are left untouched.
				if (wbs == null) {
					continue;
				}
				BigDecimal currentProgress = wbsEntry.getBigDecimal("entrycurrentprogress");
				BigDecimal wbsSchedule=wbs.getBigDecimal("schedule");
				// compareTo ignores scale, so 50 and 50.00 count as equal and raise no tip.
				int compareResult=wbsSchedule.compareTo(currentProgress);
				if (compareResult!=0){
					tipsMsg.append(String.format(ResManager.loadKDString("WBS：%1$s、%2$s，开累当前完成进度已加载为最新数据。","ImageProgressReportEditPlugin_13","pmgt-pmfs-formplugin",new Object[0]),wbs.getString("number"),wbs.getString("name")));
					tipsMsg.append("\n");
					wbsEntry.set("entrycurrentprogress",wbsSchedule);
				}
			}
			// The grid is refreshed and the tip shown only when at least one row was changed.
			if (StringUtils.isNotEmpty(tipsMsg.toString())){
				this.getView().showTipNotification(tipsMsg.toString());
				this.getModel().updateEntryCache(wbsEntries);
				this.getView().updateView("entryentity");
			}

		} else {
			DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
			// With no header WBS there is no schedule to compare against.
			if (wbs==null) return;
			BigDecimal currentProgress = (BigDecimal) this.getModel().getValue("currentprogress");
			BigDecimal wbsSchedule = wbs.getBigDecimal("schedule");
			int compareResult=wbsSchedule.compareTo(currentProgress);
			if (compareResult!=0){
				this.getView().showTipNotification(String.format(ResManager.loadKDString("WBS：%1$s、%2$s，开累当前完成进度已加载为最新数据。","ImageProgressReportEditPlugin_13","pmgt-pmfs-formplugin",new Object[0]),wbs.getString("number"),wbs.getString("name")));
				this.getModel().setValue("currentprogress",wbsSchedule);
			}

		}
	}

	/**
	 * Re-applies the period control mask for the current period type and keeps the period
	 * mandatory whatever the type.
	 */
	private void periodDateFormat() {
		String dateFormat = this.getDateTimeFormatString();
		DateControlHelper.changeDateMask(this.getView(), "period", dateFormat);
		DateTimeEdit periodTimeEdit = this.getControl("period");
		periodTimeEdit.setMustInput(true);
	}
	/**
	 * Maps MONTH, DAY and HOUR period types to their masks; any other type yields a blank mask,
	 * which periodStrUpdatePeriod treats as a reason to skip parsing.
	 */
	@NotNull
	private String getDateTimeFormatString() {
		String periodType = (String) this.getModel().getValue("periodtype");
		String dateFormat = "";
		if (PeriodTypeEnum.MONTH.getValue().equals(periodType)) {
			dateFormat = MONTH_MASK;
		} else if (PeriodTypeEnum.DAY.getValue().equals(periodType)) {
			dateFormat = DAY_MASK;
		} else if (PeriodTypeEnum.HOUR.getValue().equals(periodType)) {
			dateFormat = HOUR_MASK;
		}
		return dateFormat;
	}

	/**
	 * Dispatches on the changed field name. Only the first change-set entry is read; its row index
	 * is meaningful for entry fields such as entrywbs and wbsprogress.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		final Object newValue = e.getChangeSet()[0].getNewValue();
		final int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (name) {
			// Re-masks the control and rewrites periodstr in the new type's format from the
			// current period. That text is then parsed back with the new mask, so period is reset
			// to what the string holds at the new granularity. This setValue on period in turn
			// runs the period branch and recomputes the amounts.
			case "periodtype":
				periodDateFormat();
				changePeriodStr();
				periodStrUpdatePeriod();
				break;
			// periodstr is rebuilt before the amount lookup. The lookup may clear period when it
			// falls outside the split range, which is why the totals read period from the model
			// again afterwards.
			case "period":
				changePeriodStr();
				setAmountAndPercentageByPeriod();
				DynamicObject project=(DynamicObject)this.getModel().getValue("project");
				// 期间不在拆分范围时已被清空，按当前期间计算
				getProjectInvestCompletion(project,(Date)this.getModel().getValue("period"));
				break;
			// changeProject clears all WBS data and sets the period type before the currency and
			// totals are loaded for the new project. The totals use the new value rather than
			// re-reading the model.
			case "project":
				changeProject((DynamicObject)newValue);
				changeCurrency();
				Date period=(Date)this.getModel().getValue("period");
				getProjectInvestCompletion((DynamicObject)newValue,period);
				break;
			// Only opens a confirm dialog; the layout change and data clearing happen in
			// mutiWbsConfirmCallBack.
			case "mutiwbs":
				mutiWbsChange((Boolean)newValue);
				break;
			// An entry row's image field changed, so the picture panel is rebuilt for that row.
			case "wbsprogress":
				resetPictureList(rowIndex);
				break;
			// Amounts are recomputed for all rows, then the chosen WBS's plan times are copied
			// onto the changed row.
			case "entrywbs":
				setAmountAndPercentageByPeriod();
				setEntryStartAndEndTime(newValue,rowIndex);
				break;
			case "wbs":
				setAmountAndPercentageByPeriod();
				setStartAndEndTime(newValue);
				break;
			case "starttime":
			case "endtime":
				this.timeChangeValidate(e);
				break;
			default:
				break;
		}

	}

	/**
	 * The changed bound comes from the change set and the other from the model. When the end
	 * precedes the start, the changed field is cleared and a tip is shown. Equal times pass,
	 * because only compareTo < 0 rejects. Clearing to null re-enters this method, but a null bound
	 * skips both checks.
	 */
	protected void timeChangeValidate(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Date startTime = (Date) this.getModel().getValue("starttime");
		Date endTime = (Date) this.getModel().getValue("endtime");
		if (StringUtils.equals(name, "starttime")) {
			startTime = (Date) newValue;
			if (startTime != null && endTime != null && endTime.compareTo(startTime) < 0) {
				this.getModel().setValue(name, null);
				this.getView().showTipNotification(ResManager.loadKDString("本段业务开始时间应小于本段业务结束时间。","ImageProgressReportEditPlugin_18","pmgt-pmfs-formplugin",new Object[0]));

			}
		}
		if (StringUtils.equals(name, "endtime")) {
			endTime = (Date) newValue;
			if (startTime != null && endTime != null && endTime.compareTo(startTime) < 0) {
				this.getModel().setValue(name, null);
				this.getView().showTipNotification(ResManager.loadKDString("本段业务结束时间应大于本段业务开始时间。","ImageProgressReportEditPlugin_19","pmgt-pmfs-formplugin",new Object[0]));

			}
		}
	}

	/**
	 * Reloads the full pmbs_wbs record by primary key to read its plan start and end. Clearing the
	 * WBS leaves the times as they were.
	 */
	private void setStartAndEndTime(Object newValue) {
		if (newValue != null) {
			DynamicObject wbs = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(),
					"pmbs_wbs");
			this.getModel().setValue("starttime", wbs.get("planstarttime"));
			this.getModel().setValue("endtime", wbs.get("planendtime"));
		}
	}
	/**
	 * Reads plan times directly from the selected entry WBS and writes them to the same row; a
	 * null WBS leaves the row's times unchanged.
	 */
	private void setEntryStartAndEndTime(Object newValue, int rowIndex) {
		if (newValue != null) {
			this.getModel().setValue("entrystarttime", ((DynamicObject) newValue).get("planstarttime"),rowIndex);
			this.getModel().setValue("entryendtime", ((DynamicObject) newValue).get("planendtime"),rowIndex);
		}
	}

	/**
	 * Skips when the mask, periodstr or period is missing. A parse failure becomes a
	 * KDBizException carrying the parser's message.
	 */
	private void periodStrUpdatePeriod() {
		String dateFormat = getDateTimeFormatString();
		String periodStr = (String) this.getModel().getValue("periodstr");
		Date period = (Date) this.getModel().getValue("period");
		if (!StringUtils.isBlank(dateFormat) && !StringUtils.isBlank(periodStr) && period != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			try {
				this.getModel().setValue("period", sdf.parse(periodStr));
			} catch (ParseException e) {
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * Sets the header start/end masks and the grid's entry time column editors from the project
	 * initialization's time type. For a time type that is neither day nor hour, the header masks
	 * stay as they were, and the columns still get a datetime editor with no mask. A missing
	 * project or initialization changes nothing.
	 */
	private void changeStartAndEndTimeFormat(DynamicObject project) {
		if (project == null) {
			return;
		}
		DynamicObject initialize = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
		if (initialize == null) {
			return;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("type", "datetime");
		String timeType = initialize.getString("timetype");
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		if (timeType != null) {
			if (TimeTypeEnum.FORMAT2DAY.getValue().equals(timeType)) {
				DateControlHelper.changeDateMask(this.getView(), "starttime", "yyyy-MM-dd");
				DateControlHelper.changeDateMask(this.getView(), "endtime", "yyyy-MM-dd");
				map.put("mask","yyyy-MM-dd");
			} else if (TimeTypeEnum.FORMAT2HOUR.getValue().equals(timeType)) {
				DateControlHelper.changeDateMask(this.getView(), "starttime", "yyyy-MM-dd HH:mm:ss");
				DateControlHelper.changeDateMask(this.getView(), "endtime", "yyyy-MM-dd HH:mm:ss");
				map.put("mask","yyyy-MM-dd HH:mm:ss");
			}
			entryGrid.setColumnProperty("entrystarttime","editor",map);
			entryGrid.setColumnProperty("entryendtime","editor",map);
		}
	}

	/**
	 * Header WBS, current investment and progress, and every entry row are cleared first, so
	 * nothing from the previous project stays on the bill. If the project has no initialization,
	 * the method returns before the split-field visibility is updated.
	 */
	private void changeProject(DynamicObject project) {
		this.getModel().setValue("wbs", null);
		this.getModel().setValue("currentinvest", null);
		this.getModel().setValue("currentprogress", null);
		this.getModel().deleteEntryData("entryentity");
		this.changeStartAndEndTimeFormat(project);
		if (project != null) {
			DynamicObject projectInitialize = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
			if (projectInitialize == null) {
				return;
			}
			String splitDimension = projectInitialize.getString("splitdimension");
			boolean splitByCount = projectInitialize.getBoolean("splitbycount");
			// Under split-by-count the period type is disabled and forced below to the split
			// dimension, so periods line up with the split entries that checkPeriodInRange
			// matches.
			this.getView().setEnable(!splitByCount, "periodtype");
			if (SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)) {
				this.getModel().setValue("periodtype", PeriodTypeEnum.MONTH.getValue());
			} else if (SplitDimensionEnum.BY_DAY.getValue().equals(splitDimension)) {
				this.getModel().setValue("periodtype", PeriodTypeEnum.DAY.getValue());
			} else if(SplitDimensionEnum.BY_HOUR.getValue().equals(splitDimension)){
				this.getModel().setValue("periodtype", PeriodTypeEnum.HOUR.getValue());
			}
		}
		this.showOrHideSplitByCountField();
	}

	/**
	 * Visibility rule for the eight per-period fields. With split-by-count on, multi-WBS shows the
	 * four entry columns and hides the header fields, while single WBS does the reverse. Without
	 * split-by-count, or without an initialization, all eight are hidden.
	 */
	protected void showOrHideSplitByCountField() {
		DynamicObject project=(DynamicObject)this.getModel().getValue("project");
		DynamicObject projectInitialize = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
		if (projectInitialize!=null&&projectInitialize.getBoolean("splitbycount")){
			Boolean multiWbs=(Boolean)this.getModel().getValue("mutiwbs");
			if (multiWbs){
				this.getView().setVisible(false,"investbyperiod");
				this.getView().setVisible(false,"allinvestbyperiod");
				this.getView().setVisible(false,"progressbyperiod");
				this.getView().setVisible(false,"allprogressbyperiod");
				this.getView().setVisible(true,"entryinvestbyperiod");
				this.getView().setVisible(true,"entryallinvestbyperiod");
				this.getView().setVisible(true,"entryprogressbyperiod");
				this.getView().setVisible(true,"entryallprogressbyperiod");
			}else{
				this.getView().setVisible(true,"investbyperiod");
				this.getView().setVisible(true,"allinvestbyperiod");
				this.getView().setVisible(true,"progressbyperiod");
				this.getView().setVisible(true,"allprogressbyperiod");
				this.getView().setVisible(false,"entryinvestbyperiod");
				this.getView().setVisible(false,"entryallinvestbyperiod");
				this.getView().setVisible(false,"entryprogressbyperiod");
				this.getView().setVisible(false,"entryallprogressbyperiod");
			}

		}else{
			this.getView().setVisible(false,"investbyperiod","allinvestbyperiod","progressbyperiod","allprogressbyperiod","entryinvestbyperiod","entryallinvestbyperiod","entryprogressbyperiod","entryallprogressbyperiod");
		}

	}

	/**
	 * Copies the currency from the project approval record whose pro matches the project. If no
	 * approval exists, the current currency is kept. Clearing the project clears the currency. The
	 * whole view is then refreshed.
	 */
	private void changeCurrency() {
		Object project=this.getModel().getValue("project");
		if(project!=null){
			QFilter proIdFilter=new QFilter("pro","=",((DynamicObject) project).getPkValue());
			DynamicObject projectApproval= BusinessDataServiceHelper.loadSingle("pmas_pro_approval","currencyfield",new QFilter[]{proIdFilter});
			if (projectApproval!=null){
				this.getModel().setValue("currencyfield",projectApproval.getDynamicObject("currencyfield"));
			}
		}else{
			this.getModel().setValue("currencyfield",null);
		}
		this.getView().updateView();
	}
	/**
	 * Writes the period as text in the format of its period type; with a null period or an
	 * unmatched type, periodstr keeps its old value.
	 */
	public void changePeriodStr(){
		Date period=(Date)this.getModel().getValue("period");
		String periodType=(String)this.getModel().getValue("periodtype");
		if (PeriodTypeEnum.MONTH.getValue().equals(periodType)&&period!=null){
			this.getModel().setValue("periodstr", DateUtils.dateToString2(period));
		}else if(PeriodTypeEnum.DAY.getValue().equals(periodType)&&period!=null){
			this.getModel().setValue("periodstr", DateUtils.dateToString1(period));
		}else if(PeriodTypeEnum.HOUR.getValue().equals(periodType)&&period!=null){
			this.getModel().setValue("periodstr", DateUtils.dateToString3(period));
		}
	}

	/**
	 * 依据拆分期间带出“期间投资额”和“期间完成进度”
	 */
	protected void setAmountAndPercentageByPeriod() {
		//重置“期间投资额”和“期间完成进度”
		this.getModel().setValue("investbyperiod",BigDecimal.ZERO);
		this.getModel().setValue("progressbyperiod",BigDecimal.ZERO);
		// Entry rows are zeroed too, so a row whose WBS finds no matching audited report shows
		// zero instead of a value from an earlier period or WBS.
		DynamicObjectCollection wbsEntryEntity = this.getModel().getEntryEntity("entryentity");
		for (int i = 0; i < wbsEntryEntity.size(); i++) {
			this.getModel().setValue("entryinvestbyperiod",BigDecimal.ZERO,i);
			this.getModel().setValue("entryprogressbyperiod",BigDecimal.ZERO,i);
		}
		DynamicObject project=(DynamicObject)this.getModel().getValue("project");
		Date period=(Date)this.getModel().getValue("period");
		String periodType=(String)this.getModel().getValue("periodtype");
		// Any missing input leaves every per-period value at the zero just set.
		if (project==null||period==null||periodType==null){
			return;
		}
		DynamicObject projectInitialize=ProjectInitializeHelper.getInstance().getProjectInitialize(project);
		if(projectInitialize==null){
			return;
		}
		boolean splitByCount=projectInitialize.getBoolean("splitbycount");
		if (!splitByCount){
			return;
		}
		// A period outside every split entry is cleared. The resulting period change re-enters
		// this method and stops at the null check above.
		if (!checkPeriodInRange(projectInitialize, period)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("“填报期间”所选值不属于项目%s“WBS数量拆分设置”的期间，请重新选择。","ImageProgressReportEditPlugin_10","pmgt-pmfs-formplugin",new Object[0])
					,project.get("number")));
			this.getModel().setValue("period",null);
			return;
		}
		// Candidates are audited reports of the same project that carry the WBS either in the
		// header or on any entry row. They are sorted newest audit date first, so the first report
		// whose period matches at the type's granularity supplies the values.
		QFilter projectFilter=new QFilter("project","=",project.getPkValue());
		QFilter statusFilter=new QFilter("billstatus","=",StatusEnum.CHECKED.getValue());
		boolean mutiwbs=(boolean)this.getModel().getValue("mutiwbs");
		if (mutiwbs){
			// The label lets a match found in the nested report or entry loops jump straight to
			// the next WBS row. For example, if row 0 has WBS A and the newest audited report
			// holding A is for another month while the next one matches, the next one's values are
			// used.
			wbsRowLoop:
			for (int i = 0; i < wbsEntryEntity.size(); i++) {
				DynamicObject wbs=wbsEntryEntity.get(i).getDynamicObject("entrywbs");
				if (wbs!=null){
					// The key is turned into a Long so it can be compared with the keys of the
					// entry rows in each loaded report.
					Long wbsId=Long.parseLong(String.valueOf(wbs.getPkValue()));
					QFilter wbsFilter = new QFilter("wbs", "=", wbs.getPkValue()).or("entryentity.entrywbs","=",wbs.getPkValue());
					DynamicObject[] imageReports=BusinessDataServiceHelper.load("pmfs_progressreport", "id",
							new QFilter[] { projectFilter,wbsFilter,statusFilter},"auditdate desc");
					for (DynamicObject reportRef : imageReports) {
						// The query loads only ids, so each report is reloaded in full to read its
						// period and entry rows: one extra load per candidate.
						DynamicObject imageReport=BusinessDataServiceHelper.loadSingle(reportRef.getPkValue(), "pmfs_progressreport");
						Date imageReportPeriod=imageReport.getDate("period");
						// && binds tighter than ||, so each clause pairs one period type with its
						// own granularity check.
						if (PeriodTypeEnum.MONTH.getValue().equals(periodType)&&DateUtil.compareByMonth(period,imageReportPeriod)==0
								||PeriodTypeEnum.DAY.getValue().equals(periodType)&&DateUtil.compareByDay(period,imageReportPeriod)==0
								||PeriodTypeEnum.HOUR.getValue().equals(periodType)&&DateUtil.compareByHour(period,imageReportPeriod)==0){
							// A single-WBS report supplies its header period totals; a multi-WBS
							// report supplies the period totals of the row holding the same WBS.
							boolean reportMutiWbs=imageReport.getBoolean("mutiwbs");
							if (!reportMutiWbs) {
								this.getModel().setValue("entryinvestbyperiod",imageReport.getBigDecimal("allinvestbyperiod"),i);
								this.getModel().setValue("entryprogressbyperiod",imageReport.getBigDecimal("allprogressbyperiod"),i);
								continue wbsRowLoop;
							}else{
								DynamicObjectCollection entryEntities = imageReport.getDynamicObjectCollection("entryentity");
								for (DynamicObject dyEntry : entryEntities) {
									DynamicObject entryWbs = dyEntry.getDynamicObject("entrywbs");
									if (wbsId.equals(entryWbs.getPkValue())){
										this.getModel().setValue("entryinvestbyperiod",dyEntry.getBigDecimal("entryallinvestbyperiod"),i);
										this.getModel().setValue("entryprogressbyperiod",dyEntry.getBigDecimal("entryallprogressbyperiod"),i);
										continue wbsRowLoop;
									}
								}
							}
						}
					}
				}

			}
		}else{
			// Same lookup as the multi-WBS branch, but for the header WBS; the first match fills
			// the header fields and ends the method.
			DynamicObject wbs=(DynamicObject)this.getModel().getValue("wbs");
			if (wbs!=null){
				Long wbsId=Long.parseLong(String.valueOf(wbs.getPkValue()));
				QFilter wbsFilter = new QFilter("wbs", "=", wbs.getPkValue()).or("entryentity.entrywbs","=",wbs.getPkValue());
				DynamicObject[] imageReports=BusinessDataServiceHelper.load("pmfs_progressreport", "id",
						new QFilter[] { projectFilter,wbsFilter,statusFilter},"auditdate desc");
				for (DynamicObject reportRef : imageReports) {
					DynamicObject imageReport=BusinessDataServiceHelper.loadSingle(reportRef.getPkValue(), "pmfs_progressreport");
					Date imageReportPeriod=imageReport.getDate("period");
					if (PeriodTypeEnum.MONTH.getValue().equals(periodType)&&DateUtil.compareByMonth(period,imageReportPeriod)==0
							||PeriodTypeEnum.DAY.getValue().equals(periodType)&&DateUtil.compareByDay(period,imageReportPeriod)==0
							||PeriodTypeEnum.HOUR.getValue().equals(periodType)&&DateUtil.compareByHour(period,imageReportPeriod)==0){
						boolean reportMutiWbs=imageReport.getBoolean("mutiwbs");
						if (!reportMutiWbs) {
							this.getModel().setValue("investbyperiod",imageReport.getBigDecimal("allinvestbyperiod"));
							this.getModel().setValue("progressbyperiod",imageReport.getBigDecimal("allprogressbyperiod"));
							return;
						}else{
							DynamicObjectCollection entryEntities = imageReport.getDynamicObjectCollection("entryentity");
							for (DynamicObject dyEntry : entryEntities) {
								DynamicObject entryWbs = dyEntry.getDynamicObject("entrywbs");
								if (wbsId.equals(entryWbs.getPkValue())){
									this.getModel().setValue("investbyperiod",dyEntry.getBigDecimal("entryallinvestbyperiod"));
									this.getModel().setValue("progressbyperiod",dyEntry.getBigDecimal("entryallprogressbyperiod"));
									return;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * True when any sub-split date in any split entry equals the period at the split dimension's
	 * granularity. Returns false when split-by-count is off, when the collections are empty or
	 * when no date matches.
	 */
	protected boolean checkPeriodInRange(DynamicObject projectInitialize, Date period) {
		if (projectInitialize.getBoolean("splitbycount")) {
			String splitDimension = projectInitialize.getString("splitdimension");
			DynamicObjectCollection splitEntries = projectInitialize.getDynamicObjectCollection("splitentry");
			for (DynamicObject splitEntry : splitEntries) {
				DynamicObjectCollection subEntries = splitEntry.getDynamicObjectCollection("subsplitentry");
				for (DynamicObject subEntry : subEntries) {
					Date subDate = subEntry.getDate("subdate");
					if (SplitDimensionEnum.BY_MONTH.getValue().equals(splitDimension)
							&& DateUtil.compareByMonth(period, subDate) == 0) {
						return true;
					} else if (SplitDimensionEnum.BY_DAY.getValue().equals(splitDimension)
							&& DateUtil.compareByDay(period, subDate) == 0) {
						return true;
					} else if (SplitDimensionEnum.BY_HOUR.getValue().equals(splitDimension)
							&& DateUtil.compareByHour(period, subDate) == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Each WBS lookup is limited to the project's WBS and excludes those already held by the
	 * project's other unaudited reports.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		final String name = event.getProperty().getName();
        switch (name) {
			case "wbs": {
				Set<Object> excludeWbs = this.wbsF7Select(event);
				this.setExcludeFilterAndCustomParam(excludeWbs, event);
				break;
			}
			case "entrywbs":
				this.entryWbsF7Select(event);
				break;
			default:
				break;

        }

	}

	/**
	 * A null set means wbsF7Select cancelled the lookup for lack of a project. Otherwise WBS
	 * already on this bill's own rows are excluded as well, so one WBS cannot be picked for two
	 * rows.
	 */
	private void entryWbsF7Select(BeforeF7SelectEvent event) {
		Set<Object> excludeWbs = this.wbsF7Select(event);
		if (excludeWbs == null) {
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entryEntity) {
			DynamicObject entryWbs = entry.getDynamicObject("entrywbs");
			if (entryWbs != null) {
				excludeWbs.add(entryWbs.getPkValue());
			}
		}
		this.setExcludeFilterAndCustomParam(excludeWbs, event);
	}

	/**
	 * The not-in filter is added only for a non-empty set. The set is always passed to the F7 form
	 * as the excludeWbs custom parameter, even when it is null or empty.
	 */
	private void setExcludeFilterAndCustomParam(Set<Object> excludeWbs, BeforeF7SelectEvent event) {
		if (excludeWbs != null && !excludeWbs.isEmpty()) {
			QFilter selectFilter = new QFilter("id", "not in", excludeWbs);
			event.addCustomQFilter(selectFilter);
		}
		event.getFormShowParameter().setCustomParam("excludeWbs", excludeWbs);
	}

	/**
	 * Returns the WBS ids used by the project's reports that are not audited and are not this
	 * bill. It returns null and cancels the lookup when no project is chosen. For example, if
	 * another saved report holds WBS X and Y on its rows, both are excluded; audited reports block
	 * nothing.
	 */
	private Set<Object> wbsF7Select(BeforeF7SelectEvent event) {
		DynamicObject project=(DynamicObject)this.getModel().getValue("project");
		if (project==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择项目。","ImageProgressReportEditPlugin_20","pmgt-pmfs-formplugin",new Object[0]));
			event.setCancel(true);
			return null;
		}
		QFilter projectFilter=new QFilter("project","=",project.getPkValue());
		DynamicObject[] wbsArr=BusinessDataServiceHelper.load("pmbs_wbs", "id",
				new QFilter[] { projectFilter });
		Set<Object> wbsIdSet=new HashSet<>(wbsArr.length);
		for (DynamicObject wbs : wbsArr) {
			wbsIdSet.add(wbs.getPkValue());
		}
		QFilter selectFilter=new QFilter("id","in",wbsIdSet.toArray());
		event.addCustomQFilter(selectFilter);

		QFilter auditFilter=new QFilter("billstatus","!=",StatusEnum.CHECKED.getValue());
		QFilter excludeSelf=new QFilter("id","!=",getModel().getDataEntity().getPkValue());
		DynamicObject[] imageProgressArr=BusinessDataServiceHelper.load("pmfs_progressreport", "billno",
				new QFilter[] { projectFilter,auditFilter,excludeSelf});
		Set<Object> excludeWbs=new HashSet<>(10);
		for (DynamicObject imageProgress : imageProgressArr) {
			// Reports are queried with billno only, so each is reloaded in full to read its
			// mutiwbs flag, header WBS and entry rows.
			imageProgress=BusinessDataServiceHelper.loadSingle(imageProgress.getPkValue(),"pmfs_progressreport");
			boolean multiWbs=imageProgress.getBoolean("mutiwbs");
			if (multiWbs){
				DynamicObjectCollection entryEntity=imageProgress.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryEntity) {
					DynamicObject entryWbs =entry.getDynamicObject("entrywbs");
					if (entryWbs!=null){
						excludeWbs.add(entryWbs.getPkValue());
					}
				}
			}else{
				DynamicObject wbs=imageProgress.getDynamicObject("wbs");
				if (wbs!=null){
					excludeWbs.add(wbs.getPkValue());
				}
			}
		}
		return excludeWbs;
	}

	/**
	 * A Yes on the same-period prompt invokes submit, and any other answer does nothing. The
	 * multi-WBS prompt is handled by mutiWbsConfirmCallBack.
	 */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			case SAME_PERIOD_CONFIRM_CALL_BACK:
				if(event.getResult().equals(MessageBoxResult.Yes)){
					this.getView().invokeOperation("submit");
				}
				break;
			case MUTI_WBS_CONFIRM_CALL_BACK:
				this.mutiWbsConfirmCallBack(event);
				break;
			default:
				break;
		}
    }

	/**
	 * For multi-WBS mode, the entry panel is shown, and the header WBS fields are hidden and
	 * cleared between beginInit and endInit. This keeps the clearing from firing propertyChanged,
	 * which would rerun the amount lookup and the plan-time copying. Because the values change
	 * silently, fs_baseinfo is refreshed afterwards. Single-WBS mode shows the header fields,
	 * shows the per-period fields only under split-by-count, deletes every entry row and hides the
	 * picture panel.
	 */
	protected void showOrHideEntry(Boolean showEntry) {
		if(showEntry){
			DynamicObject project=(DynamicObject)this.getModel().getValue("project");
			DynamicObject projectInitialize = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
			boolean noSplitByCount=projectInitialize==null||!projectInitialize.getBoolean("splitbycount");
			this.getView().setVisible(!noSplitByCount,"entryinvestbyperiod","entryallinvestbyperiod","entryprogressbyperiod","entryallprogressbyperiod");
			this.getView().setVisible(true,WBS_ENTRY_FLEX);
			this.getView().setVisible(false,new String[] { "wbs","starttime","endtime","currentinvest","periodinvest","allinvest","currentprogress","periodprogress",
					"allprogress","investbyperiod","allinvestbyperiod","progressbyperiod","allprogressbyperiod"});
			this.getModel().beginInit();
			this.getModel().setValue("wbs",null);
			this.getModel().setValue("starttime",null);
			this.getModel().setValue("endtime",null);
			this.getModel().setValue("currentinvest",null);
			this.getModel().setValue("periodinvest",null);
			this.getModel().setValue("allinvest",null);
			this.getModel().setValue("currentprogress",null);
			this.getModel().setValue("periodprogress",null);
			this.getModel().setValue("allprogress",null);
			this.getModel().setValue("investbyperiod",null);
			this.getModel().setValue("allinvestbyperiod",null);
			this.getModel().setValue("progressbyperiod",null);
			this.getModel().setValue("allprogressbyperiod",null);
			this.getModel().endInit();
			this.getView().updateView(FS_BASE_INFO);
		}else{
			this.getView().setVisible(false,WBS_ENTRY_FLEX);
			this.getView().setVisible(true,new String[] { "wbs","starttime","endtime","currentinvest","periodinvest","allinvest","currentprogress","periodprogress","allprogress"});
			DynamicObject project=(DynamicObject)this.getModel().getValue("project");
			DynamicObject projectInitialize = ProjectInitializeHelper.getInstance().getProjectInitialize(project);
			if(projectInitialize!=null&&projectInitialize.getBoolean("splitbycount")){
				this.getView().setVisible(true,"investbyperiod","allinvestbyperiod","progressbyperiod","allprogressbyperiod");
			}else{
				this.getView().setVisible(false,"investbyperiod","allinvestbyperiod","progressbyperiod","allprogressbyperiod");
			}
			this.getModel().deleteEntryData("entryentity");
			this.getView().setVisible(false, PICTURE_FLEX);
		}
	}

	/**
	 * Reads the pending value saved by mutiWbsChange; a missing cache entry parses as false. On
	 * Cancel, the previous value is restored inside beginInit so the change does not reopen the
	 * dialog, and the old layout is re-applied. On Yes, the new layout is applied, which clears
	 * the other mode's data. Any other result leaves the model as it is.
	 */
	protected void mutiWbsConfirmCallBack(MessageBoxClosedEvent event) {
		boolean newMultiWbs=Boolean.parseBoolean(this.getPageCache().get(NEW_MUTI_WBS));
		if (event.getResult().equals(MessageBoxResult.Cancel)) {
			this.getModel().beginInit();
			this.getModel().setValue("mutiwbs",!newMultiWbs);
			this.getModel().endInit();
			this.showOrHideEntry(!newMultiWbs);
			this.getView().updateView("mutiwbs");
		} else if (event.getResult().equals(MessageBoxResult.Yes)) {
			this.showOrHideEntry(newMultiWbs);
		}
	}

	/**
	 * The new mutiwbs value is already in the model while the dialog is open. It is cached so the
	 * callback can either keep it or flip it back, and the message depends on which way it is
	 * switching.
	 */
	private void mutiWbsChange(Boolean newMultiWbs) {
		this.getPageCache().put(NEW_MUTI_WBS,String.valueOf(newMultiWbs));
		if (newMultiWbs) {
			this.getView().showConfirm(ResManager.loadKDString("启用多WBS汇报将清除单据头WBS相关数据，请确认是否继续。","ImageProgressReportEditPlugin_21","pmgt-pmfs-formplugin",new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MUTI_WBS_CONFIRM_CALL_BACK));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("不启用多WBS汇报将清除WBS进度汇报分录数据，请确认是否继续？","ImageProgressReportEditPlugin_22","pmgt-pmfs-formplugin",new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MUTI_WBS_CONFIRM_CALL_BACK));
		}

	}

	/**
	 * Only clicks on the entryentity grid rebuild the picture panel for the clicked row.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		Control source= (Control) evt.getSource();
		int rowIndex=evt.getRow();
		if(StringUtils.equals("entryentity",source.getKey())){
			resetPictureList(rowIndex);
		}
	}
	/**
	 * Shows the row's images with a title built from the WBS name and a connecting word, both
	 * empty when the row has no WBS. Each attachment's bd_attachment record is loaded one by one
	 * to read its URL, so a row with three images costs three loads and the URLs keep attachment
	 * order. A row without images hides the panel.
	 */
	private void resetPictureList(int rowIndex) {
		final DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		final DynamicObjectCollection wbsProgressFiles = entry.getDynamicObjectCollection("wbsprogress");
		ImageList imageList=this.getView().getControl(PICTURE_LIST);
		if (wbsProgressFiles != null && wbsProgressFiles.size() > 0) {
			Label pictureTip=this.getControl(PICTURE_TIP);
			final DynamicObject entryWbs = (DynamicObject)this.getModel().getValue("entrywbs", rowIndex);
			this.getView().setVisible(true, PICTURE_FLEX);
			pictureTip.setText(String.format(ResManager.loadKDString("%1$s%2$s形象进度图片",
					"ImageProgressReportEditPlugin_8","pmgt-pmfs-formplugin",new Object[0]),
					(entryWbs != null ? entryWbs.getString("name") : ""),(entryWbs != null ? ResManager.loadKDString("的","ImageProgressReportEditPlugin_9","pmgt-pmfs-formplugin",new Object[0]) : "")));
			String[] urls=new String[wbsProgressFiles.size()];
			for (int index=0;index< wbsProgressFiles.size();index++) {
				final Long bdAttachmentId = wbsProgressFiles.get(index)
						.getLong("fbasedataid_id");
				final DynamicObject bdAttachment = BusinessDataServiceHelper
						.loadSingle(bdAttachmentId, "bd_attachment");
				urls[index]=bdAttachment.getString("url");
				LOG.info("resetPictureList index: {}, url: {}",index,urls[index]);
			}
			imageList.setImageUrls(urls);
		} else {
			this.getView().setVisible(false, PICTURE_FLEX);
		}
	}
	/**
	 * After a row is added or deleted, the panel follows the first selected row. A delete with no
	 * row selected hides the panel. Unsubmit and unaudit recompute the project totals, which are
	 * built only from audited reports.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		final String key=args.getOperateKey();
		switch (key){
			case DELETE_ENTRY:
				EntryGrid entryEntity=this.getControl("entryentity");
				int[] selectRows=entryEntity.getSelectRows();
				if (selectRows.length>0){
					this.resetPictureList(selectRows[0]);
				}else{
					this.getView().setVisible(false, PICTURE_FLEX);
				}
				break;
			case NEW_ENTRY:
				entryEntity=this.getControl("entryentity");
				selectRows=entryEntity.getSelectRows();
				if (selectRows.length>0){
					this.resetPictureList(selectRows[0]);
				}
				break;
			case "unsubmit":
			case "unaudit":
				DynamicObject project =(DynamicObject)this.getModel().getValue("project");
				Date period =(Date)this.getModel().getValue("period");
				getProjectInvestCompletion(project,period);
				break;
			default:
				break;
		}
	}
	/**
	 * All seven totals start at zero and are always written back, so a null project or no audited
	 * reports zeroes them. Estimated amount comes from the project's audited executive
	 * initialization. Every total adds periodinvest of audited single-WBS reports to
	 * entryperiodinvest of every row of audited multi-WBS reports. The year and month totals also
	 * need a period and otherwise stay zero.
	 */
	private void getProjectInvestCompletion(DynamicObject project,Date period) {
		BigDecimal estAmount=BigDecimal.ZERO,completedInvestAmount=BigDecimal.ZERO,lastYearInvestAmount=BigDecimal.ZERO,toLastYearAmount=BigDecimal.ZERO,
				currYInvestAmount=BigDecimal.ZERO,toLastMInvestAmount=BigDecimal.ZERO,currMInvestAmount=BigDecimal.ZERO;
		if (project!=null) {
			QFilter checkedFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
			//项目初始化
			QFilter executiveVersionFilter = new QFilter("executiveversion", "=", Boolean.TRUE);
			QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
			DynamicObject projectInitialize = QueryServiceHelper.queryOne("pmfs_projectinitialize", "estamount",
					new QFilter[]{projectFilter, executiveVersionFilter, checkedFilter});
			if (projectInitialize != null) {
				estAmount = projectInitialize.getBigDecimal("estamount");
			}
			//形象进度录入
			DynamicObject[] imageProgressReports = BusinessDataServiceHelper.load("pmfs_progressreport", "id",
					new QFilter[]{projectFilter, checkedFilter});
			if (imageProgressReports != null && imageProgressReports.length > 0) {
				DynamicObject[] imageProgressReportArray = BusinessDataServiceHelper.load(
						Arrays.stream(imageProgressReports).map(DataEntityBase::getPkValue).toArray(),
						EntityMetadataCache.getDataEntityType("pmfs_progressreport")
				);
				//开累完成投资额  = 无多WBS分录“本期完成投资额”求和 + 多WBS分录行上，“本期完成投资额”求和，基于项目查询
				completedInvestAmount = Arrays.stream(imageProgressReportArray)
						.filter(it -> !it.getBoolean("mutiwbs"))
						.map(it -> it.getBigDecimal("periodinvest"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				// The second stream is seeded with the single-WBS sum, so the result is the sum of
				// both parts. The same two-step pattern repeats for each total below.
				completedInvestAmount = Arrays.stream(imageProgressReportArray)
						.filter(it -> it.getBoolean("mutiwbs"))
						.map(it -> it.getDynamicObjectCollection("entryentity"))
						.flatMap(Collection::stream)
						.map(it -> it.getBigDecimal("entryperiodinvest"))
						.reduce(completedInvestAmount, BigDecimal::add);
				if (period != null) {
					//上年完成投资额  = 无多WBS分录本期完成投资额+多WBS分录上本期完成投资额【条件：基于■项目、■期间（年+1）、■状态（已审核）】
					Calendar nowCalendar = Calendar.getInstance();
					nowCalendar.setTime(period);
					lastYearInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> !it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) - 1 == dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getBigDecimal("periodinvest"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					lastYearInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) - 1 == dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getDynamicObjectCollection("entryentity"))
							.flatMap(Collection::stream)
							.map(it -> it.getBigDecimal("entryperiodinvest"))
							.reduce(lastYearInvestAmount, BigDecimal::add);
					//截至上年末完成投资（累计）  = 无多WBS分录本期完成投资额+多WBS分录上本期完成投资额【条件：基于■项目、■期间（年）、■状态（已审核）、年份【小于（年份）】】
					toLastYearAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> !it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) > dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getBigDecimal("periodinvest"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					toLastYearAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) > dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getDynamicObjectCollection("entryentity"))
							.flatMap(Collection::stream)
							.map(it -> it.getBigDecimal("entryperiodinvest"))
							.reduce(toLastYearAmount, BigDecimal::add);
					//当Y完成投资额  = 无多WBS分录本期完成投资额+多WBS分录上本期完成投资额【条件：基于■项目、■期间（年）、■状态（已审核）】
					currYInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> !it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getBigDecimal("periodinvest"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					currYInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR);
							})
							.map(it -> it.getDynamicObjectCollection("entryentity"))
							.flatMap(Collection::stream)
							.map(it -> it.getBigDecimal("entryperiodinvest"))
							.reduce(currYInvestAmount, BigDecimal::add);
					//当Y截至上月完成投资（累计）额 = 无多WBS分录本期完成投资额+多WBS分录上本期完成投资额【条件：基于■项目、■期间（年份=当前年份）、■状态（已审核）、期间月份小于当前月份】
					toLastMInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> !it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR)
										&& nowCalendar.get(Calendar.MONTH) > dbCalendar.get(Calendar.MONTH);
							})
							.map(it -> it.getBigDecimal("periodinvest"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					toLastMInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR)
										&& nowCalendar.get(Calendar.MONTH) > dbCalendar.get(Calendar.MONTH);
							})
							.map(it -> it.getDynamicObjectCollection("entryentity"))
							.flatMap(Collection::stream)
							.map(it -> it.getBigDecimal("entryperiodinvest"))
							.reduce(toLastMInvestAmount, BigDecimal::add);
					//当M月完成投资额  = 无多WBS分录本期完成投资额+多WBS分录上本期完成投资额【条件：基于■项目、■期间（年份=当前年份且月份=当前月份）、■状态（已审核）】
					currMInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> !it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR)
										&& nowCalendar.get(Calendar.MONTH) == dbCalendar.get(Calendar.MONTH);
							})
							.map(it -> it.getBigDecimal("periodinvest"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					currMInvestAmount = Arrays.stream(imageProgressReportArray)
							.filter(it -> it.getBoolean("mutiwbs"))
							.filter(it -> {
								Calendar dbCalendar = Calendar.getInstance();
								dbCalendar.setTime(it.getDate("period"));
								return nowCalendar.get(Calendar.YEAR) == dbCalendar.get(Calendar.YEAR)
										&& nowCalendar.get(Calendar.MONTH) == dbCalendar.get(Calendar.MONTH);
							})
							.map(it -> it.getDynamicObjectCollection("entryentity"))
							.flatMap(Collection::stream)
							.map(it -> it.getBigDecimal("entryperiodinvest"))
							.reduce(currMInvestAmount, BigDecimal::add);
				}
			}
		}
		// None of these field names has a branch in propertyChanged, so writing them starts no
		// further recalculation.
		this.getModel().setValue("estamount", estAmount);
		this.getModel().setValue("completedinvestamount", completedInvestAmount);
		this.getModel().setValue("lastyearinvestamount", lastYearInvestAmount);
		this.getModel().setValue("tolastyearamount", toLastYearAmount);
		this.getModel().setValue("curryinvestamount", currYInvestAmount);
		this.getModel().setValue("tolastminvestamount", toLastMInvestAmount);
		this.getModel().setValue("currminvestamount", currMInvestAmount);
	}
}
