/*
 * Static tables that tie config keys and file names to parser classes, plus a reflective factory.
 * parserListsByKey can map one key to several parsers, so a single config may be parsed by every
 * class in its list, while parserByFileName maps each name to exactly one class. Callers resolve a
 * class from either map and pass it to createParser to get a fresh instance.
 */
package app.config.parser;

import android.util.ArrayMap;

import app.pelnovia.PelnoViaConfigParser;

import app.clear.AppFilterXmlParser;
import app.clear.SafFilterParser;
import app.clear.SystemConfigParser;
import app.clear.MorningClearParser;
import app.clear.AthenaConfigParser;
import app.clear.SaccConfigParser;
import app.clear.SilentRebootParser;
import app.clear.SadcParser;
import app.clear.SysClearConfigParser;
import app.clear.SccParser;
import app.clear.GuardElfConfigParser;

import app.util2.Logger;

import hybrid.swap.JalsaTorConfigParser;

import quarilor.DecisionMakerConfigParser;
import quarilor.CommonConfigParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ParserRegistry {
    /**
     * Keys such as sys_athena_config_list and sys_clear_config list two parsers, and a shared
     * parser such as SaccConfigParser appears under both a base key and a custom key.
     */
    public static final Map<String, Collection<Class<? extends ConfigParser>>> parserListsByKey = new ArrayMap<>();
    /**
     * Holds one class per name. The guard-elf entry is keyed with an .xml suffix and exists only
     * here, while the custom decision-maker, common and hybrid-swap keys exist only in
     * parserListsByKey.
     */
    public static final Map<String, Class<? extends ConfigParser>> parserByFileName = new ArrayMap<>();

    static {
        parserListsByKey.put("sys_clear_appfilter_list", Collections.singletonList(AppFilterXmlParser.class));
        parserListsByKey.put("sys_athena_appfilter_list", Collections.singletonList(SafFilterParser.class));
        parserListsByKey.put("sys_system_config_list", Collections.singletonList(SystemConfigParser.class));
        parserListsByKey.put("sys_morning_clear_app_list", Collections.singletonList(MorningClearParser.class));
        parserListsByKey.put("sys_athena_config_list", Arrays.asList(AthenaConfigParser.class, SaccConfigParser.class));
        parserListsByKey.put("sys_athena_custom_config_list", Collections.singletonList(SaccConfigParser.class));
        parserListsByKey.put("sys_silent_reboot_config", Collections.singletonList(SilentRebootParser.class));
        parserListsByKey.put("sys_athena_dcs_config", Collections.singletonList(SadcParser.class));
        parserListsByKey.put("sys_clear_config", Arrays.asList(SysClearConfigParser.class, SccParser.class));
        parserListsByKey.put("sys_custom_clear_config", Collections.singletonList(SccParser.class));
        parserListsByKey.put("sys_quarilor_decisionmaker_config", Collections.singletonList(DecisionMakerConfigParser.class));
        parserListsByKey.put("sys_custom_quarilor_decisionmaker_config", Collections.singletonList(DecisionMakerConfigParser.class));
        parserListsByKey.put("sys_quarilor_common_config", Collections.singletonList(CommonConfigParser.class));
        parserListsByKey.put("sys_custom_quarilor_common_config", Collections.singletonList(CommonConfigParser.class));
        parserListsByKey.put("sys_pelnovia_config_list", Collections.singletonList(PelnoViaConfigParser.class));
        parserListsByKey.put("sys_athena_hybrid_swap_config", Collections.singletonList(JalsaTorConfigParser.class));
        parserListsByKey.put("sys_custom_hybrid_swap_config", Collections.singletonList(JalsaTorConfigParser.class));
        parserByFileName.put("sys_clear_appfilter_list", AppFilterXmlParser.class);
        parserByFileName.put("sys_athena_appfilter_list", SafFilterParser.class);
        parserByFileName.put("sys_system_config_list", SystemConfigParser.class);
        parserByFileName.put("sys_guardelf_config_list.xml", GuardElfConfigParser.class);
        parserByFileName.put("sys_morning_clear_app_list", MorningClearParser.class);
        parserByFileName.put("sys_athena_config_list", AthenaConfigParser.class);
        parserByFileName.put("sys_athena_custom_config_list", SaccConfigParser.class);
        parserByFileName.put("sys_silent_reboot_config", SilentRebootParser.class);
        parserByFileName.put("sys_athena_dcs_config", SadcParser.class);
        parserByFileName.put("sys_clear_config", SysClearConfigParser.class);
        parserByFileName.put("sys_custom_clear_config", SccParser.class);
        parserByFileName.put("sys_quarilor_decisionmaker_config", DecisionMakerConfigParser.class);
        parserByFileName.put("sys_quarilor_common_config", CommonConfigParser.class);
        parserByFileName.put("sys_pelnovia_config_list", PelnoViaConfigParser.class);
        parserByFileName.put("sys_athena_hybrid_swap_config", JalsaTorConfigParser.class);
    }

    /**
     * Builds a new instance through the class's no-argument constructor on each call, so every
     * call returns a separate parser. A null class returns null, and any reflective failure, such
     * as a missing no-argument constructor or an exception from the constructor, is logged and
     * returns null.
     */
    public static ConfigParser createParser(Class<? extends ConfigParser> parserClass) {
        if (parserClass == null) {
            return null;
        }
        try {
            return (ConfigParser) parserClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            Logger.errorThrowable("ParseUtils", "failed to get baseParser: " + parserClass.getName(), e);
            return null;
        }
    }
}
