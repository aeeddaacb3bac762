/*
 * Handles the risk tracking form: it fills a default bill name, opens a handling dialog for one
 * selected risk row, and guards project changes. After binding, when the bill has a project and
 * risk rows but no name, a name is built from the project name and today's month-day. The
 * treatrisk operation needs exactly one selected row; it passes that row's handling details to a
 * modal pmfs_risktreat form when the row has an operator, and refreshes the view when that form
 * closes. Changing from one project to another asks whether to clear the risk entries. Declining
 * restores the old project, and a page cache flag makes propertyChanged skip the confirmation that
 * this restore would otherwise trigger.
 */
package kd.pmgt.pmfs.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmfs.formplugin.base.AbstractPmfsFormPlugin;

public class RiskTractEditPlugin extends AbstractPmfsFormPlugin implements ClickListener {

    private static final String Operate_TREATRISK = "treatrisk";
    private static final String ConfirmCallBack_PROJECT = "projectCallBack";
    /**
     * Page cache key marking that the next project change is the restore made by confirmCallBack.
     */
    private static final String Flag_BREAK = "isBreak";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObjectCollection riskEntry = this.getModel().getEntryEntity("risktrackentry");
        // The name is set only when it is empty, so a name the user already entered is kept.
        if (!riskEntry.isEmpty() && project != null) {
            String billName = (String) this.getModel().getValue("billname");
            if (StringUtils.isEmpty(billName)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
                this.getModel().setValue("billname", String.format(ResManager.loadKDString(
                        "项目%1$s的风险跟踪%2$s", "RiskTractEditPlugin_0",
                        "pmgt-pmfs-formplugin", new Object[0]),
                        project.getString("name"), dateFormat.format(new Date())));

            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case Operate_TREATRISK:
                EntryGrid grid = (EntryGrid) this.getView().getControl("risktrackentry");
                // More than one selected row, or none, shows a tip and leaves the switch; the
                // operation itself is not cancelled here.
                int[] rows = grid.getEntryState().getSelectedRows();
                if(rows.length>1){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "不支持批量处理风险记录，请选择一条数据。", "RiskTractEditPlugin_4",
                            "pmgt-pmfs-formplugin", new Object[0]));
                    break;
                }
                if(rows.length<1){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择要处理的风险记录。", "RiskTractEditPlugin_5",
                            "pmgt-pmfs-formplugin", new Object[0]));
                    break;
                }
                DynamicObject riskTrack = this.getModel().getEntryRowEntity("risktrackentry", rows[0]);
                String treatMeasures = riskTrack.getString("treatmeasures");
                String treatResults = riskTrack.getString("treatresults");
                DynamicObject operator = riskTrack.getDynamicObject("operator");
                Date treatTime = riskTrack.getDate("treattime");
                FormShowParameter param = new FormShowParameter();
                // Handling details are passed only when the row has an operator; the treat time is
                // sent as a string in yyyy/MM/dd HH:mm:ss form.
                if(operator != null) {
                    param.setCustomParam("treatmeasures", treatMeasures);
                    param.setCustomParam("treatresults", treatResults);
                    param.setCustomParam("operator", operator.getPkValue().toString());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    param.setCustomParam("treattime", dateFormat.format(treatTime));
                }
                param.setFormId("pmfs_risktreat");
                param.getOpenStyle().setShowType(ShowType.Modal);
                // This action id must match the case in closedCallBack that refreshes the form.
                CloseCallBack callBack = new CloseCallBack(this, "risktrackentry");
                param.setCloseCallBack(callBack);
                this.getView().showForm(param);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        //获取回传的action_id
        String actionId = event.getActionId();
        switch (actionId) {
            case "risktrackentry":
                // The form is refreshed whenever the dialog closes, whatever data it returns.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        String ctrlName = e.getProperty().getName();
        if(StringUtils.equals("project", ctrlName)){
            DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
            // The flag is read and removed before it is checked, so it suppresses exactly one
            // project change.
            String isBreak = this.getView().getPageCache().get(Flag_BREAK);
            this.getView().getPageCache().remove(Flag_BREAK);
            if(!StringUtils.isEmpty(isBreak)) {
                return;
            }
            // Only a change away from an existing project asks for confirmation; the old project
            // id is cached under "project" so it can be restored.
            if(oldValue != null) {
                this.getView().getPageCache().put("project", oldValue.getPkValue().toString());
                this.getView().showConfirm(ResManager.loadKDString(
                        "切换项目后，分录风险跟踪列表信息将被清空，请确认是否继续？", "RiskTractEditPlugin_6",
                        "pmgt-pmfs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        (new ConfirmCallBackListener(ConfirmCallBack_PROJECT)));

            }

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if(StringUtils.equals(ConfirmCallBack_PROJECT,callBackId)){
            // Yes deletes every risk row. Any other answer sets the break flag and restores the
            // old project id, so the propertyChanged call that the restore triggers returns early.
            if(MessageBoxResult.Yes.equals(result)){
                this.getModel().deleteEntryData("risktrackentry");
            }else{
                String projectId = this.getView().getPageCache().get("project");
                this.getView().getPageCache().put(Flag_BREAK, "true");
                this.getModel().setValue("project", Long.parseLong(projectId));
            }
        }
    }
}
