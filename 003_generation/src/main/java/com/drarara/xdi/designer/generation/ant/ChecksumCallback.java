/*
 * Runs as an Ant task that reads a delivery file, computes a checksum for it and publishes the
 * value as project properties. execute hashes the raw file through
 * DeliveryBuilderUtil.computeChecksum and sets three properties: the configured checksum name, the
 * fixed name "checksum", and the configured version name set to "1". The deprecated executebak
 * instead parses the delivery into a DeliveryChecksumNode tree, serializes it with Java object
 * serialization and hashes those bytes with the configured digest algorithm. Ant fills the fields
 * through the setters before calling either method.
 */
package com.drarara.xdi.designer.generation.ant;

import com.zenriza.engine.common.delivery.DeliveryBuilderUtil;
import com.drarara.xdi.designer.generation.xsl.gene.checksum.DeliveryChecksumNode;
import com.drarara.xdi.designer.generation.xsl.gene.checksum.DeliveryParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task computing the checksum of a delivery file.
 */
public class ChecksumCallback extends Task {

    /**
     * Path of the delivery file that is opened and hashed.
     */
    private String delivery;

    /**
     * Overwritten with the computed hex or checksum text, whatever the setter supplied.
     */
    private String checksumValue;

    /**
     * Name of the project property that receives the checksum.
     */
    private String checksumName;

    /**
     * Read only by executebak. When null, a default parser configuration is used.
     */
    private String parserConfigurationFilePath;

    /**
     * Digest name handed to MessageDigest.getInstance in executebak.
     */
    private String algorithm;

    /**
     * Name of the property that execute sets to "1".
     */
    private String versionName;

    /**
     * When true, executebak logs a dump of the parsed checksum tree.
     */
    private boolean debug = false;

    public ChecksumCallback() {
        super();
    }

    /**
     * set the delivery file
     *
     * @param delivery
     */
    public void setDelivery(final String delivery) {
        this.delivery = delivery;
    }

    /**
     * set the checksumValue
     *
     * @param checksumValue
     */
    public void setChecksumValue(final String checksumValue) {
        this.checksumValue = checksumValue;
    }

    /**
     * set the checksumName
     *
     * @param checksumName
     */
    public void setChecksumName(final String checksumName) {
        this.checksumName = checksumName;
    }

    /**
     * @param parserConfigurationFilePath
     *            the parserConfigurationFilePath to set
     */
    public void setParserConfigurationFilePath(final String parserConfigurationFilePath) {
        this.parserConfigurationFilePath = parserConfigurationFilePath;
    }

    /**
     *
     * @param version
     */
    public void setchecksumVersionName(final String version) {
        versionName = version;
    }

    /**
     *
     * @param debug
     */
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    @Deprecated
    public void executebak() throws BuildException {

        DeliveryParser p = new DeliveryParser();
        DeliveryParser.ParserConfiguration conf = null;
        // Loads the parser configuration from the file when a path is given. Any failure is logged
        // at error level and rethrown as BuildException, which aborts the build.
        if (parserConfigurationFilePath != null) {

            InputStream is = null;
            try {
                log(String.format(Messages.ChecksumCallback_0, parserConfigurationFilePath));
                conf = new DeliveryParser.ParserConfiguration(is = new BufferedInputStream(new FileInputStream(parserConfigurationFilePath)));
            } catch (final Exception ex) {
                log(Messages.ChecksumCallback_1, ex, Project.MSG_ERR);
                throw new BuildException(ex);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException e) {
                        // do nothing
                    }
                }
            }
        } else {
            try {
                conf = new DeliveryParser.ParserConfiguration();
            } catch (final Exception ex) {
                log(Messages.ChecksumCallback_1, ex, Project.MSG_ERR);
                throw new BuildException(ex);
            }
        }

        DeliveryChecksumNode cheksumNode = null;

        // The input stream is closed in finally whether parsing succeeds or not, and errors on
        // close are ignored.
        InputStream is = null;
        try {
            cheksumNode = p.parse(is = new BufferedInputStream(new FileInputStream(delivery)), conf);
            if (debug) {
                log(String.format(Messages.ChecksumCallback_3, cheksumNode.dump()), Project.MSG_INFO);
            }
        } catch (Exception ex) {
            log(Messages.ChecksumCallback_4, ex, Project.MSG_ERR);
            throw new BuildException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // do nothing
                }
            }
        }

        // The digest covers the serialized form of the node tree, so the checksum follows the
        // tree's serialization and not the file's bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        byte[] thedigest;
        try {
            MessageDigest m = MessageDigest.getInstance(algorithm);
            oos = new ObjectOutputStream(baos);
            oos.writeObject(cheksumNode);
            thedigest = m.digest(baos.toByteArray());
            // Hex output from printHexBinary is upper case, two characters per digest byte.
            checksumValue = DatatypeConverter.printHexBinary(thedigest);
        } catch (Exception ex) {
            log(Messages.ChecksumCallback_5, ex, Project.MSG_ERR);
            throw new BuildException(ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (final IOException e) {
                    // do nothing
                }
            }
        }

        // Unlike execute, this path publishes only under checksumName.
        getProject().setProperty(checksumName, checksumValue);

        log(String.format(Messages.ChecksumCallback_6, checksumValue));
    }

    @Override
    public void execute() throws BuildException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(delivery));
            // Catching Throwable means even errors from the checksum call become a BuildException
            // after being logged.
            checksumValue = DeliveryBuilderUtil.computeChecksum(is);
            getProject().setProperty(checksumName, checksumValue);
            getProject().setProperty("checksum", checksumValue);
            // The version property is always the literal "1".
            getProject().setProperty(versionName, "1");

            log(String.format(Messages.ChecksumCallback_6, checksumValue));
        } catch (Throwable ex) {
            log(Messages.ChecksumCallback_4, ex, Project.MSG_ERR);
            throw new BuildException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // do nothing
                }
            }
        }

    }

}
