package com.galvarex.alive.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

import com.galvarex.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.galvarex.alive.common.adapter3.describe.NameDescribe;

/**
 * The localized names of the metrics that the node generates, per language, as the analytics settings
 * describe them in systemAttributesNames.xml:
 * {@code <names><lang code="en"><name key="101" short="..." long="..."/></lang></names>}.
 */
public class SystemAttributeNamesCache {
    private static final Logger logger = Logger.getLogger(SystemAttributeNamesCache.class);
    private static final String FILE_NAME = "systemAttributesNames.xml";
    private static final SystemAttributeNamesCache instance = new SystemAttributeNamesCache();

    /** the names by language; empty until a reload succeeds */
    public volatile List<MultiLanguageDescriptionsDescribe> sysAttrNames = new ArrayList<MultiLanguageDescriptionsDescribe>();

    private SystemAttributeNamesCache() {
    }

    public static SystemAttributeNamesCache getInstance() {
        return instance;
    }

    /** reads the names again from the settings file */
    public void reload() throws ConfigurationException {
        File file = new File(System.getProperty("ANALYTICS_CONF"), FILE_NAME);
        XMLConfiguration config = new XMLConfiguration(file);
        List<MultiLanguageDescriptionsDescribe> result = new ArrayList<MultiLanguageDescriptionsDescribe>();
        for (HierarchicalConfiguration lang : config.configurationsAt("lang")) {
            List<NameDescribe> names = new ArrayList<NameDescribe>();
            for (HierarchicalConfiguration name : lang.configurationsAt("name")) {
                names.add(new NameDescribe(name.getInteger("[@key]", null), name.getString("[@short]"),
                        name.getString("[@long]")));
            }
            result.add(new MultiLanguageDescriptionsDescribe(lang.getString("[@code]"), names));
        }
        sysAttrNames = result;
        logger.info("Loaded system attribute names of " + result.size() + " languages from " + file);
    }
}
