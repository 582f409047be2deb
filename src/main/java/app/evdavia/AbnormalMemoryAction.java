/*
 * Handles one batch of abnormal memory reports that it takes from the callback. Each report goes
 * to a parser chosen by its abnormal flag, and each configured rule goes to a parser chosen by its
 * rule flag. The processes each parser produces are handed to the action registered under their
 * strategy, each action then runs, and the whole list is reported back to the callback. Parsers
 * and actions are rebuilt on every run, and the steps in run must stay in order: parsers exist
 * before they get rules and reports, and actions run only after all routing is done.
 */
package app.evdavia;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.oplus.app.athena.AbnormalMemoryInfo;

import app.athena.action.ProcClearPolicy;
import app.athena.action.ProcessFilterRules;
import app.clear.MemConfig;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.List;

public class AbnormalMemoryAction {
    /**
     * The callback is used twice: process reads the report list from it, and markEmJail reports
     * that list back to it.
     */
    public AbnormalMemoryAction(Context context, Handler xHandler, app.athena.action.AbnormalMemoryAction callback) {
        this.context = context;
        this.handler = xHandler;
        this.callback = callback;
    }

    private void parseAbnormalInfos(List<AbnormalMemoryInfo> infoList) {
        infoList.forEach(this::parseInfo);
    }

    private void loadParseRules() {
        // An empty rule list is only logged. The parsers then get no rules, so LabelMatchParser
        // marks every report it holds as skipped, while RunningAppParser can still match a report
        // by uid.
        List<ParseRule> rules = MemConfig.getInstance().getForceLimitList();
        if (rules.isEmpty()) {
            Logger.debugAssert(TAG, "not add abnormal memory strategy");
        }
        rules.forEach(this::addParseRule);
    }

    private void initParsers() {
        // Keys 1 to 3 are matched against info.mAbnormalFlag and rule.flag. New instances on each
        // run drop any reports and rules kept from an earlier run.
        parsers = new SparseArray<>();
        parsers.append(1, new RunningAppParser(context, 1));
        parsers.append(2, new AbnormalMemoryCollector(2));
        parsers.append(3, new LabelMatchParser(3));
    }

    private void initStrategies(ProcessFilterRules filterRules, ProcClearPolicy rules) {
        // Keys are matched against AbnormalProcess.strategy. Only strategy 1 gets the filter rules
        // and clear policy, and these may be null because process only logs that case.
        strategies = new SparseArray<>();
        strategies.append(1, new AbnormalMemoryAction2(context, handler, callback, 1, filterRules, rules));
        strategies.append(2, new RebootAndroidAction(2));
        strategies.append(3, new RebootKernelAction(3));
    }

    private void executeStrategies() {
        // valueAt walks a SparseArray in ascending key order, so strategies 1, 2 and 3 execute in
        // that order.
        for (int i = 0; i < strategies.size(); i++) {
            strategies.valueAt(i).execute();
        }
    }

    private void parseInfo(AbnormalMemoryInfo info) {
        // A report with an unknown flag is logged and not parsed, but markEmJail still reports it.
        AbnormalMemoryParser parser = parsers.get(info.mAbnormalFlag);
        if (parser != null) {
            parser.addInfo(info);
        } else {
            Logger.warn(TAG, "no parser for type " + info.mAbnormalFlag);
        }
    }

    private void addParseRule(ParseRule rule) {
        AbnormalMemoryParser parser = parsers.get(rule.flag);
        if (parser != null) {
            parser.addRule(rule);
        } else {
            Logger.warn(TAG, "no parser for type " + rule.flag);
        }
    }

    /**
     * Routing is by process.strategy, which the parsers take from the rule strategy.
     */
    private void executeOperation(AbnormalProcess process) {
        AbnormalAction operation = strategies.get(process.strategy);
        if (operation != null) {
            operation.addOperation(process);
        } else {
            Logger.warn(TAG, "no operation strategy for type " + process.strategy);
        }
    }

    private void runParsedOperations() {
        // Parsers are visited in ascending key order, and a null result is skipped.
        for (int i = 0; i < parsers.size(); i++) {
            AbnormalMemoryParser parser = parsers.valueAt(i);
            List<AbnormalProcess> processList = parser.parse();
            if (processList != null) {
                processList.forEach(this::executeOperation);
            }
        }
    }

    private void markEmJail(List<AbnormalMemoryInfo> infoList) {
        Logger.debugAssert(TAG, "mark action to em jail");
        // The full input list is reported, including the mAbStatus values that the parsers set
        // during parse.
        callback.reportMemoryInfo(infoList);
    }

    public void process(ProcessFilterRules filterRules, ProcClearPolicy rules) {
        // Null arguments are only logged; the run goes on and passes them to initStrategies.
        if (filterRules == null || rules == null) {
            Logger.warn(TAG, "filter is null");
        }
        run(filterRules, rules, callback.getMemoryInfoList());
    }

    void run(ProcessFilterRules filterRules, ProcClearPolicy rules, List<AbnormalMemoryInfo> infoList) {
        // On an empty list the run stops before anything is built, so parsers and strategies keep
        // whatever the previous run left in them.
        if (CollectionUtils.isEmpty(infoList)) {
            Logger.warn(TAG, "no abnormal memory information");
            return;
        }
        initParsers();
        initStrategies(filterRules, rules);
        loadParseRules();
        parseAbnormalInfos(infoList);
        runParsedOperations();
        executeStrategies();
        markEmJail(infoList);
    }
    private static final String TAG = "AbnormalMemoryAction";

    private final Context context;
    private final Handler handler;
    private final app.athena.action.AbnormalMemoryAction callback;

    /**
     * Both maps are null until the first run that gets a non-empty report list.
     */
    private SparseArray<AbnormalMemoryParser> parsers;
    private SparseArray<AbnormalAction> strategies;
}
