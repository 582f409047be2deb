/*
 * Parses sys_athena_dcs_config into the shared ConfigParserRegistry. Each element tag is looked up
 * in tagHandlers and handed to the sub-parser for its kind: config goes to the typed store,
 * config_list to lists, config_map to maps and feature_switch to switches. The registry is reset
 * when a parse starts, and a scene event is posted after a parse succeeds.
 */
package app.clear;

import android.util.ArrayMap;

import app.config.FeatureConfigParser;
import app.config.MapConfigParser;
import app.config.TypedConfigParser;
import app.config.XmlListConfigParser;

import app.config.parser.BaseConfigParser;
import app.config.parser.TagHandler;

import scene.AppEventBus;
import app.util2.Logger;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SadcParser extends BaseConfigParser {
    private final ConfigParserRegistry registry;
    private final XmlListConfigParser listParser;
    private final MapConfigParser mapParser;
    private final TypedConfigParser primitiveParser;
    private final FeatureConfigParser switchParser;
    private Map<String, TagHandler> tagHandlers;

    public SadcParser() {
        super("SADC_Parser", "sys_athena_dcs_config.xml", "sys_athena_dcs_config");
        this.registry = ConfigParserRegistry.getInstance();
        this.listParser = new XmlListConfigParser("SADC_Parser", null, null);
        this.mapParser = new MapConfigParser("SADC_Parser", null, null);
        this.primitiveParser = new TypedConfigParser("SADC_Parser", null, null);
        this.switchParser = new FeatureConfigParser("SADC_Parser", null, null);
        // Registers the handlers last, after every sub-parser field has been set.
        this.registerTagHandlers();
    }

    private void registerTagHandlers() {
        this.tagHandlers = new ArrayMap<>();
        this.tagHandlers.put("config", (parser) -> {
            this.parseConfig(parser);
        });
        this.tagHandlers.put("config_list", (parser) -> {
            this.parseConfigList(parser);
        });
        this.tagHandlers.put("config_map", (parser) -> {
            this.parseConfigMap(parser);
        });
        this.tagHandlers.put("feature_switch", (parser) -> {
            this.parseFeatureSwitch(parser);
        });
    }

    private void parseFeatureSwitch(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.switchParser.readFeature(this.registry.getSwitchConfigs(), parser);
    }

    private void parseConfigList(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.listParser.parseListItem(this.registry.getListConfigs(), parser);
    }

    private void parseConfigMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.mapParser.parseMapItem(this.registry.getFeatureMaps(), parser);
    }

    private void parseConfig(XmlPullParser parser) throws IOException, XmlPullParserException {
        this.primitiveParser.parseConfigItem(this.registry.getPrimitiveConfigs(), parser);
    }

    /**
     * Posts event 302 in the app and 203 in the system service (compat mode), after the base class
     * has handled the result.
     */
    @Override
    protected void onParseSucceeded(boolean compatMode, boolean isRemote) {
        super.onParseSucceeded(compatMode, isRemote);
        if (!compatMode) {
            AppEventBus.getInstance().notifyScene(302, null);
        } else {
            AppEventBus.getInstance().notifyScene(203, null);
        }

    }

    @Override
    protected void onParseStart(boolean isFile) {
        super.onParseStart(isFile);
        // Resets after the base start step, so values from an earlier parse do not mix with the
        // new file's values.
        this.registry.resetAll();
    }

    @Override
    protected void onTagParsed(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        // An unmatched tag is only logged, and the method returns without reading that element.
        TagHandler handler = this.tagHandlers.get(tag);
        if (handler == null) {
            Logger.debugIfDebugEnabled("SADC_Parser", tag + ": function is null.");
        } else {
            handler.handleNode(parser);
        }

    }

    @Override
    public int getType() {
        // Type 6, the same value SccParser returns.
        return 6;
    }

    @Override
    public String getFileName() {
        return "sys_athena_dcs_config";
    }
}
