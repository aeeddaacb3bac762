// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * An open form: the runtime of the stand-in platform. It builds the data model from the form's
 * metadata, creates the plug-ins and fires their events; it keeps everything a user would see
 * (notifications, messages, open confirm boxes, shown forms, downloads, visible/enabled/must-input
 * state, control metadata) and offers the user's actions. Errors of a KDException thrown by a
 * plug-in during a user action are shown as messages, as the platform does.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final Set<String> BUILTIN_OPS = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "refresh");
    private static int pageSeq;

    private final String pageId = "page" + (++pageSeq);
    private final FormShowParameter parameter;
    private final MainEntityType type;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<String> log = new ArrayList<>();
    private int logRead;
    private final List<Notice> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<ShownForm> shownForms = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    /** A notification: type "tip", "error" or "success". */
    public record Notice(String type, String message) {
    }

    /** An open confirm box. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
        public String callBackId() {
            return listener.getCallBackId();
        }
    }

    /** A form shown by the view; an F7 list remembers its field and rows. */
    public static final class ShownForm {
        private final FormShowParameter parameter;
        private final String f7Field;
        private final int row;
        private final int parentRow;
        private boolean closed;

        ShownForm(FormShowParameter parameter, String f7Field, int row, int parentRow) {
            this.parameter = parameter;
            this.f7Field = f7Field;
            this.row = row;
            this.parentRow = parentRow;
        }

        public FormShowParameter getParameter() {
            return parameter;
        }

        String actionId() {
            CloseCallBack cb = parameter.getCloseCallBack();
            return cb != null ? cb.getActionId() : f7Field;
        }
    }

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        this.model = new DataModel(type);
        model.setListener(this::firePropertyChanged);
        PAGES.put(pageId, this);
    }

    // ---------------------------------------------------------------- opening

    /** Opens a form: ADDNEW without pk, else the bill of that pk (EDIT unless the parameter says VIEW). */
    public static FormView open(FormShowParameter parameter) {
        FormView v = new FormView(parameter);
        v.start();
        return v;
    }

    public static FormView open(String formId) {
        return open(formId, null, Map.of());
    }

    public static FormView open(String formId, Object pk) {
        return open(formId, pk, Map.of());
    }

    /** Opens formId new (pk null/0) or for editing the bill pk, with custom params. */
    public static FormView open(String formId, Object pk, Map<String, ?> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (!ObjectConverter.isEmptyPk(pk)) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        params.forEach(p::setCustomParam);
        return open(p);
    }

    /** The open view of a page id (getPageId()), or null. */
    public static FormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    private void start() {
        for (String cls : type.getPlugins()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new KDException("插件无法创建: " + cls, e);
            }
        }
        EventObject e = new EventObject(this);
        act(() -> {
            plugins.forEach(p -> p.registerListener(e));
            Object pk = parameter instanceof BillShowParameter b ? b.getPkId() : null;
            if (ObjectConverter.isEmptyPk(pk)) {
                parameter.setStatus(OperationStatus.ADDNEW);
                model.createNewData();
                plugins.forEach(p -> p.afterCreateNewData(e));
            } else {
                model.setDataEntity(load(pk));
            }
            bind();
        });
    }

    private DynamicObject load(Object pk) {
        DynamicObject d = DataStore.get(type.getName(), pk);
        if (d == null) {
            throw new KDException("数据不存在或已被删除: " + type.getName() + " " + pk);
        }
        return d;
    }

    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    /** Runs a user action; a KDException ends it with an error message, as the platform shows it. */
    private boolean act(Runnable r) {
        try {
            r.run();
            return true;
        } catch (KDException ex) {
            messages.add(ex.getMessage());
            log.add("[error] " + ex.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Stub-only: the model with its selection state. */
    public DataModel getDataModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(k);
            if (c != null) {
                controls.put(k, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String k) {
        String kind = type.getControls().get(k);
        if (kind == null && model.isEntry(k)) {
            kind = "entrygrid";
        }
        if (kind == null) {
            DynamicProperty p = model.property(k);
            if (p == null) {
                return null;
            }
            kind = p.getKind();
        }
        return switch (kind) {
            case "button" -> new Button(k, this);
            case "label" -> new Label(k, this);
            case "container" -> new Container(k, this);
            case "imagelist" -> new ImageList(k, this);
            case "cardentry" -> new CardEntry(k, this);
            case "treeentrygrid" -> new TreeEntryGrid(k, this);
            case "entrygrid" -> new EntryGrid(k, this);
            case "basedata", "mulbasedata", "itemclass" -> new BasedataEdit(k, this);
            case "date" -> new DateTimeEdit(k, this);
            case "combo" -> new ComboEdit(k, this);
            case "text", "localetext", "integer", "long", "decimal", "boolean", "pk" -> new FieldEdit(k, this);
            default -> new Control(k, this);
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    private void notice(String type, String message) {
        notifications.add(new Notice(type, message));
        log.add("[" + type + "] " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
        log.add("[message] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        // The ConfirmTypes argument is dropped in this stub; the platform passes it on to choose
        // how the box is shown.
        confirms.add(new Confirm(message, detail, options, listener));
        log.add("[confirm " + options + " " + listener.getCallBackId() + "] " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Only recorded in this stub: no form opens or runs until closeShownForm is called,
        // whereas the platform opens the form in the client.
        show(new ShownForm(p, null, -1, -1));
    }

    private void show(ShownForm f) {
        shownForms.add(f);
        log.add("[form] " + f.parameter);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        List<String> changed = new ArrayList<>();
        for (String k : keys) {
            if (isVisible(k) != value) {
                changed.add(k);
            }
            visible.put(k.toLowerCase(), value);
        }
        if (!changed.isEmpty()) {
            log.add("[" + (value ? "shown" : "hidden") + "] " + String.join(", ", changed));
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            // Only recorded in this stub and read back through isEnabled; the platform sends the
            // lock state to the client.
            enabled.put(k.toLowerCase(), value);
        }
    }

    /** The view shows the model directly: nothing to push. */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub, as are the two overloads below; on the platform these push the named
     * control, or its row, to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // Merged into a map and logged in this stub; the platform sends the metadata to the client
        // control.
        controlMetadata.computeIfAbsent(key.toLowerCase(), k -> new LinkedHashMap<>()).putAll(metadata);
        log.add("[metadata] " + key + " " + metadata);
    }

    @Override
    public void download(String url) {
        // Only recorded in this stub; the platform sends the URL to the client, which then
        // downloads the file.
        downloads.add(url);
        log.add("[download] " + url);
    }

    /** Stub-only (used by FieldEdit.setMustInput). */
    public void setMustInput(String key, boolean value) {
        mustInput.put(key.toLowerCase(), value);
    }

    // ---------------------------------------------------------------- operations

    /**
     * Runs the operation of that key as typed in the metadata: beforeDoOperation (cancel stops it),
     * the operation, afterDoOperation with its result.
     */
    @Override
    public OperationResult invokeOperation(String key) {
        OperationResult res = new OperationResult(key);
        String opType = type.getOperations().getOrDefault(key, BUILTIN_OPS.contains(key) ? key : null);
        if (opType == null) {
            showErrorNotification("操作不存在: " + key);
            return res.fail("操作不存在: " + key);
        }
        FormOperate op = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        if (!act(() -> plugins.forEach(p -> p.beforeDoOperation(before)))) {
            return res.fail(messages.get(messages.size() - 1));
        }
        if (before.isCancel()) {
            return res.fail("cancelled");
        }
        if (!act(() -> execute(opType, res))) {
            res.fail(messages.get(messages.size() - 1));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, res);
        act(() -> plugins.forEach(p -> p.afterDoOperation(after)));
        return res;
    }

    private void execute(String opType, OperationResult res) {
        String[] t = opType.split(":", 2);
        switch (t[0]) {
            case "save" -> {
                if (mustInputFilled(res)) {
                    save();
                    showSuccessNotification("保存成功。");
                }
            }
            case "submit" -> changeStatus(res, "A", "B", true, "提交成功。");
            case "audit" -> changeStatus(res, "B", "C", true, "审核成功。");
            case "unsubmit" -> changeStatus(res, "B", "A", false, "撤销成功。");
            case "unaudit" -> changeStatus(res, "C", "A", false, "反审核成功。");
            case "refresh" -> refresh();
            case "newentry" -> model.setSelectedRows(t[1], model.createNewEntryRow(t[1]));
            case "deleteentry" -> {
                int[] rows = model.getSelectedRows(t[1]);
                if (rows.length == 0) {
                    showTipNotification("请选择要删除的行。");
                    res.invalid("请选择要删除的行。");
                } else {
                    model.deleteEntryRows(t[1], rows);
                }
            }
            // Any other operation type does nothing in this stub, whereas the platform runs the
            // operation on the server with its validators and operation plug-ins.
            default -> {
            }
        }
    }

    private void changeStatus(OperationResult res, String from, String to, boolean check, String done) {
        DynamicObject d = model.getDataEntity();
        boolean hasStatus = d.containsProperty("billstatus");
        String status = hasStatus ? d.getString("billstatus") : null;
        if (hasStatus && !from.equals(status == null || status.isEmpty() ? "A" : status)) {
            String msg = String.format("单据状态为“%s”，不能执行“%s”。", status, res.getOperateKey());
            showMessage(msg);
            res.invalid(msg);
            return;
        }
        if (check && !mustInputFilled(res)) {
            return;
        }
        if (hasStatus) {
            d.set("billstatus", to);
        }
        boolean audit = "C".equals(to);
        if (d.containsProperty("auditor") && (audit || "C".equals(from))) {
            d.set("auditor", audit ? DataStore.get("bos_user", RequestContext.get().getCurrUserId()) : null);
        }
        if (d.containsProperty("auditdate") && (audit || "C".equals(from))) {
            d.set("auditdate", audit ? new Date() : null);
        }
        save();
        showSuccessNotification(done);
    }

    private void save() {
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        parameter.setStatus(OperationStatus.EDIT);
        if (parameter instanceof BillShowParameter b) {
            b.setPkId(model.getDataEntity().getPkValue());
        }
    }

    private void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (!ObjectConverter.isEmptyPk(pk)) {
            model.setDataEntity(load(pk));
            bind();
        }
    }

    /** Checks must-input fields (metadata and setMustInput) that are visible; a message when some are empty. */
    private boolean mustInputFilled(OperationResult res) {
        List<String> missing = new ArrayList<>();
        for (String f : model.fieldKeys()) {
            if (!isMustInput(f) || !isVisible(f)) {
                continue;
            }
            String entry = model.entryOf(f);
            if (entry.isEmpty()) {
                if (isEmpty(model.getDataEntity().get(f))) {
                    missing.add(f);
                }
            } else {
                List<DynamicObject> rows = model.allRows(entry);
                for (int i = 0; i < rows.size(); i++) {
                    if (isEmpty(rows.get(i).get(f))) {
                        missing.add(f + "(" + entry + " 第" + (i + 1) + "行)");
                    }
                }
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        String msg = "请填写必录项：" + String.join("，", missing);
        showMessage(msg);
        res.invalid(msg);
        return false;
    }

    private static boolean isEmpty(Object v) {
        if (v instanceof BigDecimal b) {
            return b.signum() == 0;
        }
        if (v instanceof Number n) {
            return n.longValue() == 0;
        }
        if (v instanceof Collection<?> c) {
            return c.isEmpty();
        }
        return v == null || v.toString().trim().isEmpty();
    }

    // ---------------------------------------------------------------- user actions (stub-only)

    /** The user sets a field (of the header, or row/parentRow of an entry, which become current). */
    public FormView setValue(String field, Object value) {
        return setValue(field, value, -1, -1);
    }

    public FormView setValue(String field, Object value, int row) {
        return setValue(field, value, row, -1);
    }

    public FormView setValue(String field, Object value, int row, int parentRow) {
        String entry = model.entryOf(field);
        if (parameter.getStatus() == OperationStatus.VIEW || !isEnabled(field) || entry != null && !entry.isEmpty() && !isEnabled(entry)) {
            throw new IllegalStateException(field + " is locked (view status or disabled)");
        }
        act(() -> {
            focus(field, row, parentRow);
            model.setValue(field, value, row, parentRow);
        });
        return this;
    }

    private void focus(String field, int row, int parentRow) {
        String entry = model.entryOf(field);
        if (entry == null || entry.isEmpty()) {
            return;
        }
        String parent = model.parentOf(entry);
        if (!parent.isEmpty() && parentRow >= 0) {
            model.setEntryCurrentRowIndex(parent, parentRow);
        }
        if (row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user selects rows of an entry grid (the first becomes current). */
    public FormView selectRows(String entry, int... rows) {
        model.setSelectedRows(entry, rows);
        return this;
    }

    private <T extends Control> T require(String key, Class<T> cls) {
        Control c = getControl(key);
        if (!cls.isInstance(c)) {
            throw new IllegalArgumentException(type.getName() + " has no " + cls.getSimpleName() + " " + key);
        }
        return cls.cast(c);
    }

    /** The user clicks a control: its click listeners get an event with the control as source. */
    public FormView click(String controlKey) {
        Control c = require(controlKey, Control.class);
        EventObject e = new EventObject(c);
        act(() -> {
            for (ClickListener l : List.copyOf(c.getClickListeners())) {
                l.click(e);
            }
        });
        return this;
    }

    /** The user clicks a row of an entry grid or card entry: it becomes selected and current. */
    public FormView rowClick(String entry, int row) {
        EntryGrid g = require(entry, EntryGrid.class);
        model.setSelectedRows(entry, row);
        RowClickEvent e = new RowClickEvent(g, row);
        act(() -> {
            for (RowClickEventListener l : List.copyOf(g.getRowClickListeners())) {
                l.entryRowClick(e);
            }
        });
        return this;
    }

    /** The user clicks a hyperlink cell in a row of an entry grid: the row becomes selected and current. */
    public FormView hyperlink(String entry, int row) {
        EntryGrid g = require(entry, EntryGrid.class);
        model.setSelectedRows(entry, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(g, row);
        act(() -> {
            for (HyperLinkClickListener l : List.copyOf(g.getHyperClickListeners())) {
                l.hyperLinkClick(e);
            }
        });
        return this;
    }

    /**
     * The user opens the selection list (F7) of a basedata field: the field's BeforeF7SelectListeners
     * run; returns the list parameter with its filters (shown), or null when cancelled.
     */
    public ListShowParameter f7(String field) {
        return f7(field, -1, -1);
    }

    public ListShowParameter f7(String field, int row) {
        return f7(field, row, -1);
    }

    public ListShowParameter f7(String field, int row, int parentRow) {
        BasedataEdit edit = require(field, BasedataEdit.class);
        focus(field, row, parentRow);
        DynamicProperty p = model.property(field);
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(p.getBaseEntityId() != null ? p.getBaseEntityId()
                : ObjectConverter.getString(model.getValue(p.getTypePropName(), row, parentRow)));
        lp.setMultiSelect("mulbasedata".equals(p.getKind()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lp);
        boolean ok = act(() -> {
            for (BeforeF7SelectListener l : List.copyOf(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        });
        if (!ok || e.isCancel()) {
            log.add("[f7 cancelled] " + field);
            return null;
        }
        lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        show(new ShownForm(lp, field.toLowerCase(), row, parentRow));
        return lp;
    }

    /** Stub-only: the records a list parameter shows (its entity, filters and audited-only flag). */
    public static List<DynamicObject> listRows(ListShowParameter lp) {
        List<QFilter> filters = lp.getListFilterParameter().all();
        if (lp.isShowApproved() && EntityMetadataCache.getDataEntityType(lp.getBillFormId()).getProperty("billstatus") != null) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        return DataStore.query(lp.getBillFormId(), filters.toArray(new QFilter[0]), null);
    }

    /** The user asks for the detail of a basedata value: listeners may cancel, else the record opens for viewing. */
    public FormView viewDetail(String field) {
        BasedataEdit edit = require(field, BasedataEdit.class);
        if (!(model.getValue(field) instanceof DynamicObject d)) {
            return this;
        }
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, d.getPkValue());
        act(() -> {
            for (BeforeF7ViewDetailListener l : List.copyOf(edit.getBeforeF7ViewDetailListeners())) {
                l.beforeF7ViewDetail(e);
            }
            if (!e.isCancel()) {
                BillShowParameter b = new BillShowParameter();
                b.setFormId(d.getDynamicObjectType().getName());
                b.setPkId(d.getPkValue());
                b.setStatus(OperationStatus.VIEW);
                showForm(b);
            }
        });
        return this;
    }

    /** The user runs an operation (toolbar button). */
    public OperationResult runOperation(String key) {
        return invokeOperation(key);
    }

    /**
     * The user answers the last open confirm box; the listener's plug-in (or every plug-in) gets
     * confirmCallBack. As on the platform: OK answers Yes; No on an OKCancel box is Cancel, Cancel on a YesNo box is No.
     */
    public FormView answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no open confirm box");
        }
        return answer(confirms.remove(confirms.size() - 1), result);
    }

    private FormView answer(Confirm c, MessageBoxResult result) {
        MessageBoxResult r = c.options() == MessageBoxOptions.OK ? MessageBoxResult.Yes
                : c.options() == MessageBoxOptions.OKCancel && result == MessageBoxResult.No ? MessageBoxResult.Cancel
                : c.options() == MessageBoxOptions.YesNo && result == MessageBoxResult.Cancel ? MessageBoxResult.No : result;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.callBackId(), r);
        AbstractFormPlugin target = c.listener().getPlugin();
        act(() -> (target != null ? List.of(target) : plugins).forEach(p -> p.confirmCallBack(e)));
        return this;
    }

    /**
     * The user closes the last open shown form whose close call-back has that action id, returning data;
     * the call-back's plug-in gets closedCallBack. An F7 list without call-back (action id = the field)
     * sets the field to the returned rows (a ListSelectedRowCollection or ids).
     */
    public FormView closeShownForm(String actionId, Object returnData) {
        ShownForm form = openShownForm(actionId);
        if (form == null) {
            throw new IllegalStateException("no shown form with call-back " + actionId);
        }
        form.closed = true;
        CloseCallBack cb = form.parameter.getCloseCallBack();
        act(() -> {
            if (cb != null) {
                cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, actionId, returnData));
            } else if (returnData != null) {
                List<Object> ids = new ArrayList<>();
                for (Object o : returnData instanceof Collection<?> c ? c : List.of(returnData)) {
                    ids.add(o instanceof ListSelectedRow r ? r.getPrimaryKeyValue() : o);
                }
                boolean multi = "mulbasedata".equals(model.property(form.f7Field).getKind());
                focus(form.f7Field, form.row, form.parentRow);
                model.setValue(form.f7Field, multi ? ids : ids.isEmpty() ? null : ids.get(0), form.row, form.parentRow);
            }
        });
        return this;
    }

    private ShownForm openShownForm(String actionId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            ShownForm s = shownForms.get(i);
            if (!s.closed && actionId.equals(s.actionId())) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- readers (stub-only)

    /** The parameter of the last shown form not yet closed whose call-back has that action id (F7: the field), or null. */
    public FormShowParameter getOpenShownForm(String actionId) {
        ShownForm f = openShownForm(actionId);
        return f == null ? null : f.parameter;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Stub-only: records a line of what a control now shows (label text, picture urls). */
    public void logShown(String line) {
        log.add(line);
    }

    /** Log lines added since the last call. */
    public List<String> takeNewLog() {
        List<String> n = new ArrayList<>(log.subList(logRead, log.size()));
        logRead = log.size();
        return n;
    }

    /** Messages of notifications of a type: "tip", "error" or "success". */
    public List<String> getNotifications(String noticeType) {
        return notifications.stream().filter(n -> n.type().equals(noticeType)).map(Notice::message).toList();
    }

    /** Message boxes: showMessage and error messages (KDException, failed validation). */
    public List<String> getMessages() {
        return messages;
    }

    /** Confirm boxes still open, oldest first. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Parameters of all forms shown, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms.stream().map(ShownForm::getParameter).toList();
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1).parameter;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key.toLowerCase(), Boolean.TRUE);
    }

    /** Set by FieldEdit.setMustInput, else from the metadata "mustinput". */
    public boolean isMustInput(String key) {
        Boolean b = mustInput.get(key.toLowerCase());
        if (b != null) {
            return b;
        }
        DynamicProperty p = model.property(key);
        return p != null && p.isMustInput();
    }

    /** Merged maps of updateControlMetadata for a key (empty when none). */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key.toLowerCase(), Map.of());
    }
}
