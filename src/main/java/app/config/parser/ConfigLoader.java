package app.config.parser;

import android.content.Context;
import android.os.Bundle;
import android.util.ArraySet;
import android.util.Pair;

import app.listener.ActionCallback;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import scene.AppEventBus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Walks ParserRegistry: at boot every file's parser, and on a config update the parsers of the
 * keys it lists (in the app scene 4, which MessageCodeHandler makes of the receiver's message 103
 * for ROM_UPDATE_CONFIG_SUCCESS; in the system service DynamicReceiver's reload). Parsers run by
 * PriorityParserQueue order, higher first, so a custom file is applied over its base file.
 */
public class ConfigLoader implements ActionCallback {
    private static final String TAG = "ConfigLoader";

    /**
     * Scene of a config update in the app: the bundle's "data" list names the updated files.
     */
    private static final int SCENE_CONFIG_UPDATE = 4;

    /**
     * ConfigParser.getType() says which program a file is for: bit 2 the app, bit 4 the system
     * service (compat mode). Type 6 files are parsed by both.
     */
    private static final int TYPE_APP = 2;
    private static final int TYPE_SYSTEM = 4;

    /**
     * The nested holder creates the instance on the first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe without locking.
     */
    private static class Holder {
        private static final ConfigLoader INSTANCE = new ConfigLoader();
    }

    public static ConfigLoader getInstance() {
        return Holder.INSTANCE;
    }

    private ConfigLoader() {
    }

    /**
     * Boot: loads every registered file, and in the app listens for config updates (the system
     * service's DynamicReceiver hands them to reload).
     */
    public void init() {
        Context context = AthenaContext.peekInstance().getContext();
        // In compat mode the process is the system service, whose DynamicReceiver calls reload
        // directly, so only the app listens on the bus.
        if (!ProcessInfoTracker.isCompatMode(context)) {
            AppEventBus.getInstance().register(this, SCENE_CONFIG_UPDATE);
        }
        loadAll();
    }

    public void loadAll() {
        load(ParserRegistry.parserByFileName.values());
    }

    /**
     * Parses again every parser fed by one of the given update keys; unknown keys are skipped.
     */
    public void reload(Collection<String> keys) {
        // The set collapses a parser named by several updated keys, so it parses only once per
        // update.
        Set<Class<? extends ConfigParser>> classes = new ArraySet<>();
        for (String key : keys) {
            Collection<Class<? extends ConfigParser>> parsers = ParserRegistry.parserListsByKey.get(key);
            if (parsers != null) {
                classes.addAll(parsers);
            }
        }
        load(classes);
    }

    private void load(Collection<Class<? extends ConfigParser>> classes) {
        // A parser runs only when its type has this process's bit. Type 6 has both bits (2 and 4),
        // so it passes in either process.
        int type = ProcessInfoTracker.isCompatMode(AthenaContext.peekInstance().getContext()) ? TYPE_SYSTEM : TYPE_APP;
        PriorityParserQueue<ConfigParser> queue = new PriorityParserQueue<>();
        // Copying into a set makes each class run once, whatever collection the caller passed.
        for (Class<? extends ConfigParser> parserClass : new ArraySet<>(classes)) {
            // Each load gets a fresh parser instance, and a class that yields null is skipped.
            ConfigParser parser = ParserRegistry.createParser(parserClass);
            if (parser != null && (parser.getType() & type) != 0) {
                queue.add(parser);
            }
        }
        while (!queue.isEmpty()) {
            ConfigParser parser = queue.poll();
            Pair<String, Boolean> config = parser.getConfigPair();
            // A missing config skips only this parser; the rest of the queue still runs.
            if (config == null) {
                Logger.info(TAG, parser.getFileName() + ": no config");
                continue;
            }
            parser.parseContent(config.first, config.second);
        }
    }

    @Override
    public void onAction(int event, Bundle args) {
        // Other scenes and a null bundle are ignored.
        if (event != SCENE_CONFIG_UPDATE || args == null) {
            return;
        }
        List<String> keys = args.getStringArrayList("data");
        // A missing or empty "data" list triggers no reload.
        if (CollectionUtils.isEmpty(keys)) {
            Logger.warn(TAG, "rom update config list is empty");
            return;
        }
        Logger.info(TAG, "rom update config: " + keys);
        reload(keys);
    }
}
