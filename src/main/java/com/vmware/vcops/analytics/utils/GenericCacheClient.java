/*
 * Command-line tool that connects to a Geode cache as a client, looks up one key in a named region
 * and appends the value, serialized as JSON, to an output file. The JCommander options give the
 * locator, region, key type and key values, and KeyTypeConverter turns the type text into
 * KeyTypeEnum. run connects, creates a PROXY region, opens the file, calls validate, builds a key
 * object of the chosen type, fetches it and writes a header and the value. For TSIIDENTIFIER keys,
 * validate stores the relation in the static relationTypeEnum, which run reads later, so validate
 * must come before the key is built.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.vmware.vcops.analytics.alertdef.TSIIdentifier;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientRegionFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;

@Parameters(commandDescription = "Queries the gemfire region specified")
public class GenericCacheClient {

    private static final String NAME = "GenericCacheClient";

    @Parameter(names = "--ip", description = "locator ip", required = true)
    private String ipAddress;

    @Parameter(names = "--outputFile", description = "output file name", required = true)
    private File file;

    @Parameter(names = "--regionName", description = "region name", required = true)
    private String regionName;

    /**
     * variableArity lets one option take several following tokens; for example, --keyParam parent
     * 12 ak rk yields four items, and TSIIDENTIFIER reads the first one as the relation word.
     */
    @Parameter(names = "--keyParam", description = "key parameter(s)", variableArity = true, required = true)
    private List<String> keyParam = new ArrayList<>();

    /**
     * For valid values refer {@link GenericCacheClient.KeyTypeEnum}
     */
    @Parameter(names = "--keyTypeEnum", description = "type of key, possible values: int, string, uuid, metricKey, tsiidentifier",
            required = true, converter = KeyTypeConverter.class)
    private static KeyTypeEnum keyTypeEnum;

    /**
     * Static so that validate, check and KeyParamValidator can all set it; it stays null until one
     * of them does, and it is read only when a TSIIdentifier key is built.
     */
    private static Constants.RelationTypeEnum relationTypeEnum;

    /**
     * Static handle to the region created in run; because it is a PROXY region it keeps no local
     * data, so each get is sent to the servers.
     */
    private static Region<?, ?> cacheRegion = null;

    public String getName() {
        return NAME;
    }

    /**
     * Enforces the item count for a TSIIDENTIFIER key once the relation word is known. tst needs
     * three items (relation, numeric resID, tspec id) and every other relation needs four
     * (relation, numeric resID, ak, rk). For example, [child, 12, ak, rk] passes, while [child, x,
     * ak, rk] fails the int parse with ParameterException. For tst it also sets relationTypeEnum.
     */
    private void check(String relation, List<String> value) {
        if (relation.equals("tst")) {
            if (value.size() != 3) {
                throw new ParameterException("Invalid keyParams, format is: tst <resID> <tspecId> ");
            }
            try {
                // Reads the field instead of the argument; validate passes keyParam itself, so
                // both refer to the same list.
                Integer.parseInt(keyParam.get(1));
            } catch (NumberFormatException ex) {
                throw new ParameterException("Invalid resID : tst <resID> <tspecId> ");
            }
            relationTypeEnum = Constants.RelationTypeEnum.TST;
        } else if (value.size() != 4) {
            throw new ParameterException("Invalid keyParams, format is: "
                    + relation + " <resID> <ak> <rk>");
        } else {
            try {
                Integer.parseInt(value.get(1));
            } catch (NumberFormatException ex) {
                throw new ParameterException("Invalid resID : tst <resID> <tspecId> ");
            }
        }
    }

    /**
     * Maps the lower-cased relation word to its RelationTypeEnum; "descendant" maps to DESCENDENT.
     * Any other word, such as "sibling", throws ParameterException before check runs.
     */
    private void setRelationTypeEnum(String relation) {
        switch (relation) {
            case "tst":
                relationTypeEnum = Constants.RelationTypeEnum.TST;
                break;
            case "descendant":
                relationTypeEnum = Constants.RelationTypeEnum.DESCENDENT;
                break;
            case "ancestor":
                relationTypeEnum = Constants.RelationTypeEnum.ANCESTOR;
                break;
            case "parent":
                relationTypeEnum = Constants.RelationTypeEnum.PARENT;
                break;
            case "child":
                relationTypeEnum = Constants.RelationTypeEnum.CHILD;
                break;
            case "self":
                relationTypeEnum = Constants.RelationTypeEnum.SELF;
                break;
            default:
                throw new ParameterException("Not supported relation for tsiidentifier type. Valid relations are descendant, ancestor, parent, child, self, tst");
        }
    }

    /**
     * Checks keyParam against keyTypeEnum before any lookup. INT and STRING need exactly one item,
     * and INT's item must parse as an int. UUID needs one item that parses as a UUID, and
     * TSIIDENTIFIER needs three or four items with a known relation. Most failures throw
     * ParameterException, which run wraps. For METRICKEY and UUID, a wrong count only prints a
     * message and returns.
     */
    private void validate() throws ParameterException {
        System.out.println("Param size: " + keyParam.size());
        System.out.println("keyTypeEnum: " + GenericCacheClient.keyTypeEnum);
        // A switch on a null enum throws NullPointerException, so a null type is reported first as
        // a ParameterException.
        if (GenericCacheClient.keyTypeEnum == null) {
            throw new ParameterException("Parameter keyTypeEnum should not be null");
        }
        switch (keyTypeEnum) {
            case INT:
                // keyParam starts as an empty list, so size 0 means no values were given.
                if (keyParam == null || keyParam.size() == 0 || keyParam.size() > 1) {
                    throw new ParameterException("Invalid key params passed for int type. Specify exactly one int param");
                }
                try {
                    Integer.parseInt(keyParam.get(0));
                } catch (NumberFormatException ex) {
                    throw new ParameterException("key param passed is not of type int, aborting");
                }
                break;
            case METRICKEY:
                if (keyParam == null || keyParam.size() == 0 || keyParam.size() > 1) {
                    System.out.println("Invalid key params passed for metricKey type. Specify exactly one metricKey param");
                    return;
                }
                break;
            case STRING:
                if (keyParam == null || keyParam.size() == 0 || keyParam.size() > 1) {
                    throw new ParameterException("Invalid key params passed for string type. Specify exactly one string param");
                }
                break;
            case TSIIDENTIFIER:
                // Three items fit tst and four fit the other relations; check enforces the exact
                // count for each relation.
                if (keyParam == null || (keyParam.size() < 3) || (keyParam.size() > 4)) {
                    System.out.println("Params passed should be as follows:");
                    System.out.println("descendant <resID> <ak> <rk>");
                    System.out.println("ancestor <resID> <ak> <rk>");
                    System.out.println("parent <resID> <ak> <rk>");
                    System.out.println("child <resID> <ak> <rk>");
                    System.out.println("self <resID> <ak> <rk>");
                    System.out.println("tst <resID> <tspecId>");
                    throw new ParameterException("Invalid key params passed for tsiidentifier type. For valid params, see above");
                }
                // Lower-casing makes the relation word case-insensitive, so Parent and PARENT both
                // match "parent".
                final String relation = keyParam.get(0).toLowerCase();
                // The relation is resolved before counts are checked, so an unknown word fails
                // with the relation message rather than a count message.
                setRelationTypeEnum(relation);
                check(relation, keyParam);
                break;
            case UUID:
                if (keyParam == null || keyParam.size() == 0 || keyParam.size() > 1) {
                    System.out.println("Invalid key params passed for UUID type. Specify exactly one uuid param");
                    return;
                }
                final String strUUID = keyParam.get(0);
                try {
                    // Parsed only to check the format; run parses it again to build the key.
                    UUID.fromString(strUUID);
                } catch (IllegalArgumentException ex) {
                    throw new ParameterException("key param passed is not of a valid uuid, aborting");
                }
                break;
        }
    }

    /**
     * Runs in this order: connect, create region, open file, validate, build key, get, write
     * report. If the get itself throws, the stack trace is printed and the method returns without
     * writing a report. Other failures, validation included, are rethrown as RuntimeException. A
     * key that is not present still produces a report, with null as the serialized value.
     */
    public void run() {
        BufferedWriter bw = null;
        // The connection is made outside the try, so a failure here propagates directly and the
        // finally block that closes cache does not run.
        ClientCache cache = CacheClientTool.connectAsClient(ipAddress);
        try {
            // The PROXY shortcut creates a client region with no local storage; the region name
            // must match a server region for gets to return data.
            final ClientRegionFactory<?, ?> regionFactory = cache.createClientRegionFactory(ClientRegionShortcut.PROXY);
            cacheRegion = regionFactory.create(regionName);
            // On this return the file has not been opened yet; finally still closes the cache.
            if (cacheRegion == null) {
                System.out.println("No such region found :" + regionName + ", aborting");
                return;
            }

            System.out.println("Querying region: " + regionName + " to file:" + file.getCanonicalPath());

            // Append mode, so each run adds one report block to the end of the file.
            bw = new BufferedWriter(new FileWriter(file, true));
            // The Jettison driver makes toXML produce JSON instead of XML.
            XStream xstream = new XStream(new JettisonMappedXmlDriver());

            // Called after the writer is open, so a rejected parameter leaves the file without a
            // new report. It also sets relationTypeEnum, which the TSIIDENTIFIER case below needs.
            validate();

            Object value = null;
            switch (keyTypeEnum) {
                case INT:
                    try {
                        // The Java type of the key matters for equality: Integer 5 and the String
                        // "5" are different keys, so the text is converted before the get.
                        final Integer intKey = Integer.parseInt(keyParam.get(0));
                        System.out.println(" Querying gemfire region : " + regionName + " for key : " + intKey);
                        value = cacheRegion.get(intKey);
                    } catch (NumberFormatException ex) {
                        System.out.println("key param passed is not of type int, aborting");
                        return;
                    } catch (Exception ex) {
                        System.out.println("exception occured while querying for region " + regionName
                                + ", aborting " + ExceptionUtils.getStackTrace(ex));
                        return;
                    }
                    break;
                case METRICKEY:
                    final String strMetricKey = keyParam.get(0);
                    // parseMetricKey turns the text into a MetricKey object, so the lookup key is
                    // a MetricKey rather than a String.
                    final MetricKey metricKey = MetricKey.parseMetricKey(strMetricKey);
                    System.out.println(" Querying gemfire region : " + regionName + " for key : " + metricKey);
                    try {
                        value = cacheRegion.get(metricKey);
                    } catch (Exception ex) {
                        System.out.println("exception occured while querying for region " + regionName
                                + ", aborting " + ExceptionUtils.getStackTrace(ex));
                        return;
                    }
                    break;
                case STRING:
                    final String strKey = keyParam.get(0);
                    System.out.println(" Querying gemfire region : " + regionName + " for key : " + strKey);
                    try {
                        value = cacheRegion.get(strKey);
                    } catch (Exception ex) {
                        System.out.println("exception occured while querying for region " + regionName
                                + ", aborting " + ExceptionUtils.getStackTrace(ex));
                        return;
                    }
                    break;
                case TSIIDENTIFIER:

                    System.out.println("Argument size: " + keyParam.size());
                    System.out.println("RESID passed: " + keyParam.get(1));
                    System.out.println("relationTypeEnum : " + relationTypeEnum);

                    // validate has already checked index 1 as an int, so this parse is expected to
                    // succeed.
                    final int resID = Integer.parseInt(keyParam.get(1));
                    // assert is checked only when the JVM runs with -ea; without it a null
                    // relation reaches the TSIIdentifier constructor unchecked.
                    assert relationTypeEnum != null;
                    TSIIdentifier tsi;
                    // Validation accepts three items only for tst, so this branch puts the tspec
                    // id last and leaves ak and rk null; for example, [tst, 12, spec] gives
                    // TSIIdentifier(TST, 12, null, null, spec). Four items carry ak and rk with no
                    // tspec id.
                    if (keyParam.size() == 3) { // Relation is TST
                        System.out.println("TSIID: " + keyParam.get(2));
                        tsi = new TSIIdentifier(relationTypeEnum, resID, null, null, keyParam.get(2));
                    } else {
                        System.out.println("relationTypeEnum : " + relationTypeEnum);
                        System.out.println("RESID: " + resID);
                        System.out.println("AK: " + keyParam.get(2));
                        System.out.println("RK: " + keyParam.get(3));
                        tsi = new TSIIdentifier(relationTypeEnum, resID,
                                keyParam.get(2), keyParam.get(3), null);
                    }
                    System.out.println("TSIIDENTIFIER : " + tsi);
                    System.out.println(" Querying gemfire region : " + regionName + " for key : " + tsi);
                    try {
                        value = cacheRegion.get(tsi);
                    } catch (Exception ex) {
                        System.out.println("exception occured while querying for region " + regionName
                                + ", aborting " + ExceptionUtils.getStackTrace(ex));
                        return;
                    }
                    break;
                case UUID:
                    final String strUUID = keyParam.get(0);
                    // The format was checked in validate, so fromString is not expected to throw
                    // here.
                    final UUID uuid = UUID.fromString(strUUID);
                    System.out.println(" Querying gemfire region : " + regionName + " for key : " + uuid.toString());
                    try {
                        value = cacheRegion.get(uuid);
                    } catch (Exception ex) {
                        System.out.println("exception occured while querying for region " + regionName
                                + ", aborting " + ExceptionUtils.getStackTrace(ex));
                        return;
                    }
                    break;
                // Every KeyTypeEnum constant has its own case, so this runs only if a constant is
                // added; value then stays null and a report is still written.
                default:
                    System.out.println("Not supported key type enum");
                    break;
            }
            // get returns null for a missing key, which prints as "null".
            System.out.println(" Received value : " + ((value == null) ? null : value.toString()));
            bw.write("--- Region: " + regionName);
            bw.newLine();
            bw.write("--- keyTypeEnum: " + keyTypeEnum);
            bw.newLine();
            bw.write("--- keyParam: " + keyParam);
            bw.newLine();
            bw.write("--- Printing the value object ----");
            bw.newLine();
            // XStream serializes the whole object graph of the value; a null value is serialized
            // too.
            bw.write(xstream.toXML(value));
            bw.newLine();
            bw.write("-----------------------------------------------");
            //close the gemfire connection
            cache.close();
            // The cache is closed before the flush, which is fine because the report text is
            // already in the writer's buffer.
            bw.flush();
            bw.close();
            // Nulled so finally skips the writer; finally checks isClosed, so the cache is not
            // closed a second time.
            bw = null;
        } catch (final Exception ex) {
            // Checked IO errors and ParameterException are both wrapped, so the caller sees a
            // single unchecked type.
            throw new RuntimeException(ex);

        } finally {
            try {
                if (bw != null) {
                    bw.flush();
                    bw.close();
                }
            } catch (Exception ex) {
                System.err.println("error:" + ex.getMessage());
                ex.printStackTrace();
            }
            // Runs on the early returns and on exception paths as well, so the client connection
            // is released there too.
            if (!cache.isClosed()) {
                cache.close();
            }
        }
    }

    /**
     * Key types a lookup can use; each selects the Java class that run builds for the key object.
     */
    public static enum KeyTypeEnum {
        INT,
        STRING,
        UUID,
        METRICKEY,
        TSIIDENTIFIER;

        /**
         * Matches the constant name without regard to case, so "metricKey" and "METRICKEY" both
         * give METRICKEY. Returns null when nothing matches, including for null input, since
         * equalsIgnoreCase(null) is false.
         */
        public static KeyTypeEnum fromString(final String code) {

            for (final KeyTypeEnum output : KeyTypeEnum.values()) {
                if (output.toString().equalsIgnoreCase(code)) {
                    return output;
                }
            }
            return null;
        }
    }

    /**
     * JCommander converter for --keyTypeEnum; it turns the null from fromString into a
     * ParameterException, so an unknown type fails while options are parsed.
     */
    public static class KeyTypeConverter implements IStringConverter<KeyTypeEnum> {
        @Override
        public KeyTypeEnum convert(final String value) {
            final KeyTypeEnum convertedValue = KeyTypeEnum.fromString(value);
            System.out.println("Converter : " + convertedValue);
            if (convertedValue == null) {
                throw new ParameterException("Value " + value + "can not be converted to KeyTypeEnum. Available values are: int, string, uuid, metrickey,tsiidentifier.");
            }
            return convertedValue;
        }
    }

    /**
     * List validator with the same rules as the outer validate, reading the static keyTypeEnum.
     * Its result is correct only if that field is already set when validate is called.
     */
    public static class KeyParamValidator implements IValueValidator<List<String>> {
        /**
         * Count check for the relations other than tst: exactly four items, with a numeric resID
         * at index 1.
         */
        private void check(String relation, List<String> value) {
            if (value.size() != 4) {
                throw new ParameterException("Invalid keyParams, format is: " + relation + " <resID> <ak> <rk>");
            } else {
                try {
                    Integer.parseInt(value.get(1));
                } catch (NumberFormatException ex) {
                    throw new ParameterException("Invalid resID : tst <resID> <tspecId> ");
                }
            }
        }

        @Override
        public void validate(String name, List<String> value) throws ParameterException {
            System.out.println("Param size: " + value.size());
            System.out.println("keyTypeEnum: " + GenericCacheClient.keyTypeEnum);
            if (GenericCacheClient.keyTypeEnum == null) {
                throw new ParameterException("Parameter keyTypeEnum should not be null");
            }
            switch (GenericCacheClient.keyTypeEnum) {
                case INT:
                    if (value.size() == 0 || value.size() > 1) {
                        throw new ParameterException("Invalid key params passed for int type. Specify exactly one int param");
                    }
                    try {
                        Integer.parseInt(value.get(0));
                    } catch (NumberFormatException ex) {
                        throw new ParameterException("key param passed is not of type int, aborting");
                    }
                    break;
                case METRICKEY:
                    if (value.size() == 0 || value.size() > 1) {
                        System.out.println("Invalid key params passed for metricKey type. Specify exactly one metricKey param");
                        return;
                    }
                    break;
                case STRING:
                    if (value.size() == 0 || value.size() > 1) {
                        throw new ParameterException("Invalid key params passed for string type. Specify exactly one string param");
                    }
                    break;
                case TSIIDENTIFIER:
                    if (value.size() < 3 || value.size() > 4) {
                        System.out.println("Params passed should be as follows:");
                        System.out.println("descendant <resID> <ak> <rk>");
                        System.out.println("ancestor <resID> <ak> <rk>");
                        System.out.println("parent <resID> <ak> <rk>");
                        System.out.println("child <resID> <ak> <rk>");
                        System.out.println("self <resID> <ak> <rk>");
                        System.out.println("tst <resID> <tspecId>");
                        throw new ParameterException("Invalid key params passed for tsiidentifier type. For valid params, see above");
                    }
                    final String relation = value.get(0).toLowerCase();
                    switch (relation) {
                        case "tst":
                            // tst requires exactly three items, such as [tst, 12, spec]; a
                            // four-item tst list is rejected.
                            if (value.size() == 3) {
                                try {
                                    Integer.parseInt(value.get(1));
                                } catch (NumberFormatException ex) {
                                    throw new ParameterException("Invalid resID : tst <resID> <tspecId> ");
                                }
                                GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.TST;
                            } else {
                                throw new ParameterException("Invalid keyParams, format is: tst <resID> <tspecId> ");
                            }
                            break;
                        case "descendant":
                            GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.DESCENDENT;
                            check(relation, value);
                            break;
                        case "ancestor":
                            GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.ANCESTOR;
                            check(relation, value);
                            break;
                        case "parent":
                            GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.PARENT;
                            check(relation, value);
                            break;
                        case "child":
                            GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.CHILD;
                            check(relation, value);
                            break;
                        case "self":
                            GenericCacheClient.relationTypeEnum = Constants.RelationTypeEnum.SELF;
                            check(relation, value);
                            break;
                        default:
                            throw new ParameterException("Not supported relation for tsiidentifier type. Valid relations are descendant, ancestor, parent, child, self, tst");
                    }
                    break;
                case UUID:
                    // As in the outer validate, a wrong count only prints a message and returns.
                    if (value.size() == 0 || value.size() > 1) {
                        System.out.println("Invalid key params passed for UUID type. Specify exactly one uuid param");
                        return;
                    }
                    final String strUUID = value.get(0);
                    try {
                        UUID.fromString(strUUID);
                    } catch (IllegalArgumentException ex) {
                        throw new ParameterException("key param passed is not of a valid uuid, aborting");
                    }
                    break;
            }
        }
    }
}
