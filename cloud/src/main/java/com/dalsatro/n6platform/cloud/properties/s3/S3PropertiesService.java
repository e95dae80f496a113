/*
 * Loads a Java Properties file from an S3 object whose bucket, key and (when no region is
 * configured) region are parsed out of an https path. Region and access keys come from the
 * CONFIG_* environment variables, which override constructor arguments. readProperties builds a
 * fresh S3Client for each call, with static credentials only when both keys are non-blank, reads
 * the object into Properties and closes the client. getConfiguredProperties reads the path held by
 * the base class. The single-value read, write and delete operations all throw
 * UnsupportedOperationException.
 */
package com.dalsatro.n6platform.cloud.properties.s3;

import com.dalsatro.n6platform.cloud.properties.AbstractCloudPropertiesService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

public class S3PropertiesService extends AbstractCloudPropertiesService {

    private static final String NOT_IMPLEMENTED = "Not implemented.";

    /**
     * Names of the environment variables that both constructors read.
     */
    private static final String CONFIG_REGION = "CONFIG_REGION";
    private static final String CONFIG_ACCESS_KEY = "CONFIG_ACCESS_KEY";
    private static final String CONFIG_SECRET_KEY = "CONFIG_SECRET_KEY";

    // configuration variables
    private String region;
    private String awsAccessKey;
    private String awsSecretKey;

    /**
     * Takes settings only from the environment, so any unset variable leaves its field null;
     * readProperties then falls back to the region in the path and passes no explicit credentials.
     */
    public S3PropertiesService() {
        this.region = System.getenv(CONFIG_REGION);
        this.awsAccessKey = System.getenv(CONFIG_ACCESS_KEY);
        this.awsSecretKey = System.getenv(CONFIG_SECRET_KEY);
    }

    public S3PropertiesService(final String configUrl, final String region,
                               final String accessKey, final String secretKey) {
        super(configUrl);
        // A variable that is set, even to an empty string, overrides the matching argument; only a
        // null result from getenv lets the argument through.
        this.region = System.getenv(CONFIG_REGION) != null ? System.getenv(CONFIG_REGION) : region;
        this.awsAccessKey = System.getenv(CONFIG_ACCESS_KEY) != null ?
                System.getenv(CONFIG_ACCESS_KEY) : accessKey;
        this.awsSecretKey = System.getenv(CONFIG_SECRET_KEY) != null ?
                System.getenv(CONFIG_SECRET_KEY) : secretKey;
    }

    @Override
    public Properties readProperties(final String dirPath) {
        AwsCredentialsProvider credentialsProvider = configureAwsCredentialsProvider();
        // A null or blank configured region falls back to parsing the path, so a configured region
        // always takes precedence.
        String reg = StringUtils.isNotBlank(this.region) ? this.region : getRegionFromPath(dirPath);
        Properties properties;
        // A new client is built and closed on every call, so nothing is cached between reads.
        try (S3Client s3Client = S3Client.builder().region(Region.of(reg))
                .credentialsProvider(credentialsProvider)  // if null, will load credentials from the environment
                .build()) {

            String bucket = dirPath.substring(dirPath.indexOf("https://") + 8, dirPath.indexOf(".s3-"));
            // The key is all the text after the first "/" that follows the host, so in that
            // example it is "dir/app.properties".
            String object = dirPath.substring(dirPath.indexOf("/", dirPath.indexOf("https://") + 8) + 1);

            try (InputStream inputStream = s3Client.getObject(GetObjectRequest.builder()
                    .bucket(bucket).key(object).build())) {

                Properties fileProperties = new Properties();
                fileProperties.load(inputStream);

                properties = fileProperties;

            } catch (IOException e) {
                // Read and parse failures from the stream are rethrown unchecked, so callers never
                // see an IOException.
                throw new RuntimeException(e);
            }
        }
        return properties;
    }

    private String getRegionFromPath(final String dirPath) {
        // Skips the 4 characters of ".s3-" and reads up to the next dot, so the host
        // data.s3-eu-west-1.rest yields "eu-west-1".
        int indexOfRegion = dirPath.indexOf(".s3-") + 4;
        return dirPath.substring(indexOfRegion, dirPath.indexOf(".", indexOfRegion));
    }

    private AwsCredentialsProvider configureAwsCredentialsProvider() {
        // Both keys must be non-blank; if either is missing, null is returned and readProperties
        // hands that null straight to the client builder.
        if (StringUtils.isNotBlank(this.awsAccessKey) && StringUtils.isNotBlank(this.awsSecretKey)) {
            AwsBasicCredentials credentials = AwsBasicCredentials.create(this.awsAccessKey, this.awsSecretKey);
            return StaticCredentialsProvider.create(credentials);
        }
        return null;
    }

    @Override
    public String readValue(final String dirPath, final String key) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public void writeProperties(final String dirPath, final Properties properties) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public void writeValue(String dirPath, String key, String value) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    @Override
    public void deleteKeys(final String dirPath, final Collection<String> keys) {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    /**
     * Reads from the config path kept by the base class.
     */
    public Properties getConfiguredProperties() {
        return readProperties(getConfigPath());
    }
}
