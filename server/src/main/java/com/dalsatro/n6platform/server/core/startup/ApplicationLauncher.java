/*
 * Bootstraps a deployed application: main reads the configuration class, classpath and optional
 * pre-start hook from the command line, then picks a cloud or file config provider depending on
 * whether DEPLOY_MODULE_NAME resolves. The constructor does the rest. If the requested version
 * already matches the marker file under MIO_HOME, it reuses the saved JVM options. Otherwise it
 * fetches the deployment config and writes config.properties, extra files, certificates, JVM
 * options and the version marker. It then runs the hook and starts Startup in a child JVM through
 * JvmProcess, with a shutdown hook that stops that child.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.beust.jcommander.JCommander;
import com.dalsatro.n6platform.server.core.config.KeyStoreInfoProvider;
import com.dalsatro.n6platform.server.core.config.internal.ResourceProviderImpl;
import com.dalsatro.n6platform.server.core.exceptions.StartupException;
import com.dalsatro.n6platform.server.core.startup.internal.CertificateFileReader;
import com.dalsatro.n6platform.server.core.startup.internal.CloudConfigProvider;
import com.dalsatro.n6platform.server.core.startup.internal.ConfigProvider;
import com.dalsatro.n6platform.server.core.startup.internal.Environment;
import com.dalsatro.n6platform.server.core.startup.internal.FileConfigProvider;
import com.dalsatro.n6platform.util.basic.Assert;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.basic.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dalsatro.n6platform.server.core.startup.ProcessLogger.logToLevel;
import static com.dalsatro.n6platform.server.core.startup.internal.Environment.resolveEnvVal;

public class ApplicationLauncher {
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationLauncher.class);
	private static final String DEPLOY_MODULE_PACKAGE = "DEPLOY_MODULE_PACKAGE";
	private static final String DEPLOY_MODULE_NAME = "DEPLOY_MODULE_NAME";
	private static final String DEPLOY_MODULE_VERSION = "DEPLOY_MODULE_VERSION";
	private static final String DEPLOY_FILTER = "DEPLOY_FILTER";
	private static final String DEPLOY_MODULE_FILTERS = "DEPLOY_MODULE_FILTERS";
	/**
	 * Marker file under MIO_HOME that holds the last fully deployed version; checkVersion compares
	 * it with DEPLOY_MODULE_VERSION to decide whether redeploying can be skipped.
	 */
	private static final String DEPLOYED_VERSION_INFO = "configVersion.info";
	/**
	 * File under MIO_HOME with one JVM option per line, written by writeJvmOpts and read back by
	 * readJvmOpts on a cached start.
	 */
	private static final String JVM_OPTS_INFO = "jvmOpts.info";
    private static final String WORKING_DIR = "WORKING_DIR";
    private static final String MIO_HOME = "MIO_HOME";
    private static final String REDIRECT_OUT_TO_CONSOLE ="REDIRECT_OUT_TO_CONSOLE";
    
    /**
     * main creates a provider and a JvmProcess only when these are still null, so values assigned
     * beforehand are used instead.
     */
    static ConfigProvider configProvider;

    static JvmProcess jvmProcess;

    public static void main(String[] args) throws Exception {
        AppLauncherOpts options = parseArgs(args);

        // Without --configClass or -c, the first raw argument is the class; parseArgs has already
        // rejected the case where that argument is missing or starts with "--".
        String configurationClass = options.configClass.isEmpty() ? args[0] : options.configClass;
        String classPath = options.classPath;
        String preStartHook = options.preStartHook;

        if(configProvider == null){
            // A resolvable DEPLOY_MODULE_NAME selects the cloud provider; otherwise configuration
            // comes from the file provider.
            if (Environment.resolveEnvVal(DEPLOY_MODULE_NAME, null) != null) {
                configProvider = new CloudConfigProvider();
            } else {
                configProvider = new FileConfigProvider();
            }
        }
        if(jvmProcess == null)
            jvmProcess = new JvmProcess();
        // The constructor does all the work, including starting the child JVM, so the created
        // instance is not kept.
        new ApplicationLauncher(
                configProvider,
                jvmProcess,
                new ScriptProcess(),
                configurationClass,
                classPath,
                preStartHook);
    }

    private static AppLauncherOpts parseArgs(String[] args) {
        AppLauncherOpts options = new AppLauncherOpts();
        // Unknown options are accepted, so flags not declared in AppLauncherOpts do not fail
        // parsing.
        JCommander jCommander = JCommander.newBuilder()
                .addObject(options)
                .acceptUnknownOptions(true)
                .build();
        jCommander.setProgramName("java -cp <CLASSPATH> \\ "+ApplicationLauncher.class.getName());
        jCommander.parse(args);

        if (Strings.isBlank(options.configClass) && (args.length == 0 || args[0].startsWith("--"))) {
            jCommander.usage();
            throw new StartupException("The Configuration Class must be provided as a startup command line parameter.");
        }

        return options;
    }

    ApplicationLauncher(ConfigProvider configProvider, JvmProcess jvmProcess, ScriptProcess scriptProcess,String configurationClass,
                        String classPath, String preStartHookScript) throws Exception {
        // configProvider is closed when this block exits, whichever branch below runs.
        try (ConfigProvider provider = configProvider) {
            String pkg = resolveEnvVal(DEPLOY_MODULE_PACKAGE, "");
            String module = resolveEnvVal(DEPLOY_MODULE_NAME, "");
            String version = resolveEnvVal(DEPLOY_MODULE_VERSION, "");
            String workingDir = resolveEnvVal(WORKING_DIR, ".");
            // DEPLOY_FILTER wins over DEPLOY_MODULE_FILTERS; with neither set, the filter is null
            // and is passed to getConfig as null.
            String filter = resolveEnvVal(DEPLOY_FILTER, resolveEnvVal(DEPLOY_MODULE_FILTERS, null));
            // MIO_HOME defaults to the working directory, which itself defaults to ".".
            String mioHome = resolveEnvVal(MIO_HOME, workingDir);
            // Any value other than a case-insensitive "true" leaves output redirection off.
            boolean redirectOutToConsole = Boolean.parseBoolean(resolveEnvVal(REDIRECT_OUT_TO_CONSOLE,"false"));
            
            if (!StringUtils.isBlank(version)) {
                logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Starting application : [" + pkg + ":" + module + ":" + version + "]");
            }
            logToLevel(LOG,ProcessLogger.LoggingLevel.INFO, "Working directory : [" + new File(workingDir).getAbsolutePath() + "]");
            logToLevel(LOG,ProcessLogger.LoggingLevel.INFO, "MIO_HOME : [" + mioHome + "]");
            logToLevel(LOG,ProcessLogger.LoggingLevel.INFO, "DEPLOY_MODULE_FILTERS : ["+filter+"]");
            List<String> jvmOptions;
            // Redeploying is skipped only when a non-blank version equals the stored marker, so a
            // blank version always fetches fresh config; for example, version 1.4.2 with
            // configVersion.info containing exactly 1.4.2 reuses jvmOpts.info.
            if (!StringUtils.isBlank(version) && checkVersion(mioHome, version) ) {
                jvmOptions = readJvmOpts(mioHome);
            } else {
                //Create required directories
                ensureDirectoriesExists();

                Map<String, Object> deploymentConfig;
                try (ConfigProvider loginProvider = configProvider) {
                    // login opens a session that getConfig uses to fetch the deployment map for
                    // this package, module, version and filter.
                    Map<String, Object> session = loginProvider.login();
                    deploymentConfig= loginProvider.getConfig(session, pkg, module, version, filter);
                }
                // Any non-empty "issues" list aborts startup before anything is written to disk.
                List issues = (List)deploymentConfig.getOrDefault("issues", Collections.emptyList());
                if(!issues.isEmpty()){
                    throw new StartupException("deployment config contains issues"+ issues);
                }
                // config.properties must be written before installCertificates, which loads its
                // KMS and SSL settings from that same file.
                writeConfigFile(mioHome, deploymentConfig);
                writeFiles(deploymentConfig);
                installCertificates(mioHome, deploymentConfig);
                // jvmOptions may be absent from the map, in which case writeJvmOpts writes
                // nothing.
                jvmOptions = (List<String>)deploymentConfig.get("jvmOptions");
                writeJvmOpts(mioHome, jvmOptions);
                // The version marker is written last, so it matches only after every earlier step
                // succeeded, and a failed deployment is fetched again on the next start.
                writeContentToFile(mioHome,DEPLOYED_VERSION_INFO,version);
            }

            // The hook runs on both the cached and the fresh path, after the deployment files
            // exist and before the child JVM starts.
            execPreStartHookScript(scriptProcess, preStartHookScript, workingDir, redirectOutToConsole);

            Properties sysProperties = new Properties();
            sysProperties.put("n6app.config.version",pkg+":"+module+":"+version);
            sysProperties.put(MIO_HOME,mioHome);
            // These are added last so n6sys.* overrides replace the two entries above; for
            // example, -Dn6sys.MIO_HOME=/data sets MIO_HOME to /data in the child.
            sysProperties.putAll(overridesSystemProperties());
            // Registered before exec so the child JVM is stopped when this launcher process shuts
            // down.
            Runtime.getRuntime().addShutdownHook(new Thread(jvmProcess::stop));
            jvmProcess.exec(JvmProcess.newConfig()
                    .workingDir(workingDir)
                    .redirectOutToConsole(redirectOutToConsole)
                    .systemProperties(sysProperties)
                    .classPath(classPath)
                    .jvmOptions(jvmOptions)
                    .startUpClass(Startup.class.getName())
                    .configClass(configurationClass));
        }
    }

    /**
     * Creates the config, data, log and temporary directories that ResourceProviderImpl reports,
     * including missing parents; it is called only on the deploy path.
     */
    private void ensureDirectoriesExists(){
        ResourceProviderImpl resourceProvider = new ResourceProviderImpl();
        resourceProvider.getConfigFile().mkdirs();
        resourceProvider.getDataFile().mkdirs();
        resourceProvider.getLogFile().mkdirs();
        resourceProvider.getTemporaryFile().mkdirs();
    }

    /**
     * Line breaks are stripped inside each option so that one option is one line, which lets
     * readJvmOpts rebuild the list with readAllLines; for example, ["-Xmx1g", "-Da=b\nc"] is
     * stored as the lines -Xmx1g and -Da=bc. A null list writes no file.
     */
    private void writeJvmOpts(String mioHome, List<String> jvmOptions) throws IOException {
		if(jvmOptions != null) {
			String jvmOpts = jvmOptions.stream()
				.map(s-> s.replaceAll("[\r\n]",""))
				.collect(Collectors.joining("\n"));
			writeContentToFile(mioHome, JVM_OPTS_INFO, jvmOpts);
		}
	}

	/**
	 * When jvmOpts.info does not exist, for example after a deployment that had no jvmOptions, the
	 * child is started with an empty option list.
	 */
	private List<String> readJvmOpts(String mioHome) throws IOException {
		File file = new File(mioHome, JVM_OPTS_INFO);
		return file.exists()? java.nio.file.Files.readAllLines(file.toPath(),StandardCharsets.UTF_8) : Collections.emptyList();
	}

	/**
	 * The marker is compared against the whole file contents, which writeContentToFile stores
	 * without a trailing newline.
	 */
	private boolean checkVersion(String mioHome, String version) throws IOException {
		File deployedVersionFile = new File(mioHome, DEPLOYED_VERSION_INFO);
		return deployedVersionFile.exists() && version.equals(Files.readString(deployedVersionFile.toPath()));
	}

	/**
	 * Loads KMS and SSL settings from <dir>/config/config.properties, deletes the existing key and
	 * trust store files, and installs certificates in two groups. Certificates read from
	 * sslCertificatePath (default /ssl), plus config entries without a keystorePath, go to the
	 * default key store after reduceCertificates keeps one per alias. Entries with a keystorePath
	 * go to that store without reduction.
	 */
	private void installCertificates(String workingDir, Map<String, Object> deploymentConfig) throws Exception {
        List<Map<String,Object>> certificatesConfig = (List<Map<String,Object>>)deploymentConfig.get("certificates");
        if (certificatesConfig==null) {
            certificatesConfig = Collections.emptyList();
        }
        Properties properties = new Properties();
        try (FileInputStream configIn = new FileInputStream(new File(configDir(workingDir),"config.properties"))) {
            properties.load(configIn);
        }
        String customerMasterKey = properties.getProperty("Server.core.crypto.kms.customerMasterKey");
        String accessKey = properties.getProperty("Server.core.crypto.kms.accessKey");
        String secretKey = properties.getProperty("Server.core.crypto.kms.secretKey");
        String region = properties.getProperty("Server.core.crypto.kms.region");
        String keyStoreFile = properties.getProperty("Server.core.ssl.keyStorePath");
        // Falls back to the KeyStoreInfoProvider default when the property is missing; the trust
        // store password has no such default.
        String sslKeyStorePassword = properties.getProperty(KeyStoreInfoProvider.SERVER_CORE_SSL_KEY_STORE_PASSWORD,
                KeyStoreInfoProvider.SERVER_CORE_SSL_KEY_STORE_PASSWORD_VAL);
        String trustStoreFile = properties.getProperty("Server.core.ssl.trustStorePath");
        String sslTrustStorePassword = properties.getProperty("Server.core.ssl.trustStorePassword");
        String sslCertificatePath = Optional.ofNullable(properties.getProperty("Server.core.ssl.certificate.path")).orElse("/ssl");

        //remove existing keystore if present
        Guards.swallow(()-> new File(keyStoreFile).delete());
        Guards.swallow(()-> new File(trustStoreFile).delete());

        // The LinkedHashMap keeps extra key stores in the order their first entry appears in the
        // config, which is also the order in which they are installed below.
        LinkedHashMap<String, List<Map<String, Object>>> certGroupByStore = new LinkedHashMap<>();
        List<Map<String, Object>> certificates = CertificateFileReader.extractCertificatesFromDir(sslCertificatePath);
        ArrayList<Map<String, Object>> defaultStoreCerts = new ArrayList<>(certificates);

        for (Map<String, Object> certificateConfig : certificatesConfig) {
        	String keystorePath = (String)certificateConfig.get("keystorePath");
        	if(StringUtils.isBlank(keystorePath)){
		        defaultStoreCerts.add(certificateConfig);
        	}else {
        		certGroupByStore.computeIfAbsent(keystorePath, (s)->new ArrayList<>()).add(certificateConfig);
        	}
        }
        //install cert on default keystore
        if(!defaultStoreCerts.isEmpty()) {
	        CertificateInstaller certificateInstaller = new CertificateInstaller(customerMasterKey, accessKey, secretKey, region,
			        keyStoreFile,
			        sslKeyStorePassword,
			        trustStoreFile, sslTrustStorePassword);
	        List<Map<String, Object>> certificatesReduced = certificateInstaller.reduceCertificates(defaultStoreCerts);
	        installCertificate(certificateInstaller, certificatesReduced);
        }
        //install certificates to individual keyStore
        for(Map.Entry<String, List<Map<String, Object>>> entry: certGroupByStore.entrySet()){
        	String individualKeyStoreFile = entry.getKey();
        	List<Map<String, Object>> individualKeyStoreCerts = entry.getValue();
	        // Each extra key store gets its own installer but reuses the default store password
	        // and the shared trust store.
	        CertificateInstaller certificateInstaller = new CertificateInstaller(customerMasterKey, accessKey, secretKey, region,
			        individualKeyStoreFile,
			        sslKeyStorePassword,
			        trustStoreFile, sslTrustStorePassword);
	        installCertificate(certificateInstaller, individualKeyStoreCerts);
        }
    }

    /**
     * Entries that lack a privateKey end up as trusted certificates, as decided by
     * CertificateInstaller.install.
     */
    private void installCertificate(CertificateInstaller certificateInstaller, List<Map<String, Object>> certificatesConfig) throws Exception {
        for (Map<String, Object> certificateConfig : certificatesConfig) {
            String base64EncodedCert = (String)certificateConfig.get("certificate");
            String base64EncodedPrivateKey = (String)certificateConfig.get("privateKey");
            certificateInstaller.install(base64EncodedCert, base64EncodedPrivateKey);
        }
    }

    private void execPreStartHookScript(ScriptProcess scriptProcess, String preStartHookScript, String workingDir, boolean redirectOutToConsole) {
        if(!StringUtils.isBlank(preStartHookScript)) {
            scriptProcess.execCmd(preStartHookScript,new File(workingDir),redirectOutToConsole);
        }
    }

    /**
     * Copies every system property that starts with n6sys., with the prefix removed; for example,
     * n6sys.foo=bar becomes foo=bar.
     */
    private Properties overridesSystemProperties() {
        Properties n6SysProp = new Properties();
        Properties properties = System.getProperties();
        properties.keySet().stream().map(Object::toString).filter(k->k.startsWith("n6sys."))
                .forEach(k -> n6SysProp.put(k.substring("n6sys.".length()), properties.getProperty(k)));
        return n6SysProp;
    }

    /**
     * Writing is skipped when the map has no configProperties, which leaves any existing
     * config.properties in place.
     */
    private void writeConfigFile(String workingDir, Map<String, Object> deploymentConfig) throws IOException {
        String configProperties = (String)deploymentConfig.get("configProperties");
        if (configProperties != null) {
            writeContentToFile(configDir(workingDir), "config.properties", configProperties);
        }
    }

    /**
     * For example, /opt/app gives /opt/app/config when the separator is "/".
     */
    private String configDir(String workingDir) {
        return workingDir + File.separator + "config";
    }

    /**
     * Each entry needs non-blank path, filename and contentsAsString, checked with Assert.hasText;
     * "binary" defaults to false, and binary contents are base64-decoded before writing.
     */
    private void writeFiles(Map<String, Object> deploymentConfig) throws IOException {
        List<Map<String,Object>> filesConfig = (List<Map<String,Object>>)deploymentConfig.get("files");
        if(filesConfig == null){
            return;
        }
        for(Map<String,Object> fileConfig : filesConfig){
            String path = Assert.hasText((String)fileConfig.get("path"), "path must not be empty");
            String fileName = Assert.hasText((String)fileConfig.get("filename"), "filename must not be empty");
            String contents = Assert.hasText((String)fileConfig.get("contentsAsString"), "file contents must not be empty for " + fileName);
            boolean binary = (Boolean)fileConfig.getOrDefault("binary", false);
            if(binary){
	            writeContentToFile(path, fileName, decodeBase64(contents));
            }else {
	            writeContentToFile(path, fileName, contents);
            }
        }
    }

    /**
     * The JDK decoder throws IllegalArgumentException on malformed base64, and nothing here
     * catches it, so it propagates out of the constructor.
     */
    private byte[] decodeBase64(String contents) {
        return Base64.getDecoder().decode(contents.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the directory if needed and overwrites any existing file with the raw bytes.
     */
    private void writeContentToFile(String directory, String fileName, byte[] contents) throws IOException {
        File parent = new File(directory);
        parent.mkdirs();
        File writeToFile = new File(parent, fileName);
        try (FileOutputStream fos = new FileOutputStream(writeToFile)) {
            fos.write(contents);
        }
        logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Saved file " + fileName + " at " + writeToFile.getAbsolutePath());
    }

    /**
     * Copies the string through an 8192-char buffer into a FileWriter that uses the platform
     * default charset. The buffer is flushed before an append whenever it is full, and once more
     * at the end. Example: 20000 chars are written as 8192, 8192 and a final 3616. An empty string
     * creates an empty file.
     */
    private void writeContentToFile(String directory, String fileName, String contents) throws IOException {
        File parent = new File(directory);
        parent.mkdirs();
        File writeToFile = new File(parent, fileName);

        int length = contents.length();
        CharBuffer charBuffer = CharBuffer.allocate(8192);
        try (Writer fileWriter = new BufferedWriter(new FileWriter(writeToFile))) {
            for (int i = 0; i < length ; i++) {
                writeTo(charBuffer, fileWriter, !charBuffer.hasRemaining());
                charBuffer.append(contents.charAt(i));
            }
            writeTo(charBuffer, fileWriter, charBuffer.position() > 0);
        }
        logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Saved file " + fileName + " at " + writeToFile.getAbsolutePath());
    }

    /**
     * flip sets the limit to the number of chars appended, so only those are written from the
     * backing array; clear then makes the whole buffer free again.
     */
    private void writeTo(CharBuffer charBuffer, Writer fileWriter, boolean write) throws IOException {
        if(write){
            charBuffer.flip();
            fileWriter.write(charBuffer.array(),0,charBuffer.limit());
            charBuffer.clear();
        }
    }

}
