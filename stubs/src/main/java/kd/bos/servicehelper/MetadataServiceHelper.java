package kd.bos.servicehelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform's metadata service. An entity's type is made on first use from
 * the "metadata.properties" files on the class path: "ENTITY.app" names its app,
 * "ENTITY.entries" its entries (comma separated), "ENTITY.decimals" and "ENTITY.ENTRY.decimals"
 * its decimal fields, which start at 0, "ENTITY.ENTRY.fields" other fields of an entry, and
 * "ENTITY.masteridtype" makes it base data with that masterid type. Any other entity gets a plain
 * type whose properties are declared as they are set.
 */
public class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static Properties metadata;

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, MetadataServiceHelper::create);
    }

    private static MainEntityType create(String entity) {
        Properties properties = metadata();
        String masteridType = properties.getProperty(entity + ".masteridtype");
        MainEntityType type = masteridType == null ? new MainEntityType(entity)
                : new BasedataEntityType(entity, Integer.parseInt(masteridType.trim()));
        type.setAppId(properties.getProperty(entity + ".app"));
        declareFields(type, properties.getProperty(entity + ".decimals"), BigDecimal.ZERO);
        String entries = properties.getProperty(entity + ".entries");
        if (entries != null) {
            for (String entry : entries.split(",")) {
                DynamicObjectType entryType = type.declareCollection(entry.trim(), null);
                declareFields(entryType, properties.getProperty(entity + "." + entry.trim() + ".decimals"), BigDecimal.ZERO);
                declareFields(entryType, properties.getProperty(entity + "." + entry.trim() + ".fields"), null);
            }
        }
        return type;
    }

    private static void declareFields(DynamicObjectType type, String fields, Object defaultValue) {
        if (fields != null) {
            for (String field : fields.split(",")) {
                type.declare(field.trim());
                type.getProperty(field.trim()).setDefaultValue(defaultValue);
            }
        }
    }

    private static synchronized Properties metadata() {
        if (metadata == null) {
            Properties properties = new Properties();
            try {
                Enumeration<URL> files = MetadataServiceHelper.class.getClassLoader().getResources("metadata.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            metadata = properties;
        }
        return metadata;
    }
}
