// Example host: plays the form platform's part (loads a data file into the store, runs a script of user actions, prints what the view shows).
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DataStore;

/**
 * The example host: loads a data file into the store, then plays a script of user actions on forms,
 * printing after each line what the view newly shows. Usage: ExampleHost data.json script.txt
 */
public class ExampleHost {
    /**
     * The form the script is working on; it stays null until the first "open", so commands that
     * use the view need an earlier "open".
     */
    private FormView view;

    /**
     * args[0] is the JSON data file and args[1] the script; clearing the store first means only
     * that file's data is loaded.
     */
    public static void main(String[] args) throws Exception {
        DataStore.clear();
        DataStore.loadJson(Files.readString(Path.of(args[0])));
        ExampleHost host = new ExampleHost();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped and not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String out;
            try {
                out = host.run(tokens(line));
            } catch (KDException | IllegalArgumentException | IllegalStateException e) {
                out = "! " + e.getMessage();
            }
            // The view's new log lines print before the command's own result, so the output
            // follows the order of events.
            if (host.view != null) {
                host.view.takeNewLog().forEach(l -> System.out.println("  " + l));
            }
            if (out != null) {
                System.out.println("  " + out);
            }
        }
    }

    /** Words of a line; "double quotes" keep spaces. */
    private static List<String> tokens(String line) {
        // A token is built up in cur, and cur stays null between words, so runs of spaces give no
        // empty tokens.
        List<String> t = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            // Every double-quote character toggles quoted and is kept in the token; value() strips
            // the quotes later. For example, ask "a b" gives the tokens ask and "a b".
            quoted ^= c == '"';
            if (c == ' ' && !quoted) {
                if (cur != null) {
                    t.add(cur.toString());
                }
                cur = null;
            } else {
                cur = (cur == null ? new StringBuilder() : cur).append(c);
            }
        }
        if (cur != null) {
            t.add(cur.toString());
        }
        return t;
    }

    /** A script value: null, true/false, a whole number (Long), "quoted text" or text. */
    private static Object value(String s) {
        // length > 1 keeps a lone quote character as plain text instead of stripping it to an
        // empty string.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        if ("null".equals(s)) {
            return null;
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        // Only optionally signed digit strings become Long: "-12" gives -12L, while "1.5" stays
        // text.
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    private static int num(List<String> t, int i) {
        // A missing position gives -1, so optional row or index arguments can be left off.
        return t.size() > i ? Integer.parseInt(t.get(i)) : -1;
    }

    /** Runs one command; returns what to print after the view's new lines, or null. */
    private String run(List<String> t) throws Exception {
        // a1 is the first argument, or null when the line has only the command word.
        String a1 = t.size() > 1 ? t.get(1) : null;
        switch (t.get(0)) {
            case "user" -> {
                RequestContext.get().setCurrUserId(Long.parseLong(a1));
                RequestContext.get().setOrgId(Long.parseLong(t.get(2)));
            }
            case "open" -> {
                // The third token is the primary key unless it contains "=". Each later key=value
                // word splits at its first "=", so open f 100 a=b=c gives pk 100L and params {a:
                // "b=c"}.
                Object pk = t.size() > 2 && !t.get(2).contains("=") ? value(t.get(2)) : null;
                Map<String, Object> params = new LinkedHashMap<>();
                t.stream().skip(2).filter(w -> w.contains("=")).forEach(w -> params.put(w.substring(0, w.indexOf('=')),
                        value(w.substring(w.indexOf('=') + 1))));
                view = FormView.open(a1, pk, params);
                return "opened " + view.getFormShowParameter();
            }
            case "set" -> {
                view.setValue(a1, value(t.get(2)), num(t, 3), num(t, 4));
            }
            // Every token after the control key must be an integer row index.
            case "select" -> view.selectRows(a1, t.stream().skip(2).mapToInt(Integer::parseInt).toArray());
            case "click" -> view.click(a1);
            case "rowclick" -> view.rowClick(a1, num(t, 2));
            case "hyperlink" -> view.hyperlink(a1, num(t, 2));
            case "f7" -> {
                ListShowParameter lp = view.f7(a1, num(t, 2));
                // When f7 returns no list parameter, nothing extra is printed.
                return lp == null ? null : "list shows: " + FormView.listRows(lp).stream().map(ExampleHost::show).toList();
            }
            case "detail" -> view.viewDetail(a1);
            case "op" -> {
                return "result: " + view.runOperation(a1);
            }
            // a1 is the callback id; the message is the third token, or a1 when the line has no
            // third token.
            case "ask" -> view.showConfirm(t.size() > 2 ? (String) value(t.get(2)) : a1, MessageBoxOptions.YesNo, new ConfirmCallBackListener(a1));
            // "OK" in any case counts as Yes; any other word must be an exact MessageBoxResult
            // constant name, otherwise valueOf throws IllegalArgumentException, which is printed
            // as "! ...".
            case "confirm" -> view.answerConfirm("OK".equalsIgnoreCase(a1) ? MessageBoxResult.Yes : MessageBoxResult.valueOf(a1));
            case "close" -> {
                FormShowParameter shown = view.getOpenShownForm(a1);
                // A list form is closed with selected rows built from the comma-separated values;
                // any other form gets a single value; with no third token the data is null.
                Object data = t.size() < 3 ? null : shown instanceof ListShowParameter
                        ? ListSelectedRowCollection.of(Arrays.stream(t.get(2).split(",")).map(ExampleHost::value).toArray())
                        : value(t.get(2));
                view.closeShownForm(a1, data);
            }
            // The class is loaded by name and made with its no-argument constructor, then run with
            // the current request context and an empty parameter map.
            case "task" -> {
                ((AbstractTask) Class.forName(a1).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), new HashMap<>());
                return "task done";
            }
            case "print" -> {
                // If metadata exists for a1, it is an entity name and each of its records prints
                // as JSON on its own line; otherwise a1 is a field of the open view.
                if (ExampleHost.class.getResource("/metadata/" + a1 + ".json") != null) {
                    return a1 + ":\n    " + String.join("\n    ", DataStore.all(a1).stream().map(o -> DataStore.toJson(o).toString()).toList());
                }
                // The word "entity" prints the whole data entity of the open view as JSON.
                return a1 + " = " + ("entity".equals(a1) ? DataStore.toJson(view.getModel().getDataEntity())
                        : show(view.getModel().getValue(a1)));
            }
            default -> throw new IllegalArgumentException("unknown command " + t.get(0));
        }
        // null means the command prints nothing beyond the view's own log lines.
        return null;
    }

    /** A value as text: records as id(name), rows as JSON, others as text. */
    private static String show(Object v) {
        if (v instanceof DynamicObjectCollection c) {
            JSONArray rows = new JSONArray();
            c.forEach(r -> rows.add(DataStore.toJson(r)));
            return rows.toJSONString();
        }
        if (v instanceof DynamicObject d) {
            // A record shows its primary key, followed by its name in brackets when it has one: pk
            // 5 named A shows as 5(A).
            return d.getPkValue() + (d.containsProperty("name") ? "(" + d.getString("name") + ")" : "");
        }
        return ObjectConverter.getString(v);
    }
}
