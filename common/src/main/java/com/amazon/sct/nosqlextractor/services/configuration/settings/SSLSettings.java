/*
 * Holds key store and trust store paths and passwords for SSL connections. Values come either
 * through the setters or through the Builder, which turns every unset value into an empty string.
 * getSSLSettingsAsYAML writes the paths in plain text and, when asked, the passwords encrypted by
 * CryptographicManager, skipping any password that is null or empty. toString uses the form
 * without passwords, and the camel-case getters delegate to the underscore-named accessors.
 */
package com.amazon.sct.nosqlextractor.services.configuration.settings;

import com.amazon.sct.nosqlextractor.security.CryptographicManager;

/**
 * SSL connection settings DTO class
 */
public class SSLSettings {
    private String key_store_path;
    private String key_store_password;
    private String trust_store_path;
    private String trust_store_password;

    /**
     * Unlike build(), this constructor leaves all fields null; a null password is not written.
     */
    public SSLSettings() {
        this.setKey_store_path(null);
        this.setKey_store_password(null);
        this.setTrust_store_path(null);
        this.setTrust_store_password(null);
    }

    /**
     * Copies the builder's values through the setters; build() has already turned any null into an
     * empty string, so an instance made this way has no null fields.
     */
    private SSLSettings(Builder builder) {
        this.setKey_store_path(builder.keyStorePath);
        this.setKey_store_password(builder.keyStorePassword);
        this.setTrust_store_path(builder.trustStorePath);
        this.setTrust_store_password(builder.trustStorePassword);
    }

    public String getKeyStorePath() {
        return this.getKey_store_path();
    }

    public String getKeyStorePassword() {
        return this.getKey_store_password();
    }

    public String getTrustStorePath() {
        return this.getTrust_store_path();
    }

    public String getTrustStorePassword() {
        return this.getTrust_store_password();
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return this.getSSLSettingsAsYAML(false);
    }

    /**
     * A null path is written as the text "null". Each password is encrypted under the
     * "key.passphrase" name with a CryptographicManager created per call. If encryption throws,
     * the stack trace goes to standard error and the line is written with pass still null. Only
     * the trust store password line ends with a newline, so output without it has no trailing line
     * break.
     */
    String getSSLSettingsAsYAML(boolean showPasswords) {
        final StringBuilder stringBuilder = new StringBuilder();
        CryptographicManager manager = new CryptographicManager();

        stringBuilder.append("#SSL configuration")
                .append("\n")
                .append("ssl:")
                .append("\n        ")
                .append("key_store_path: ")
                .append(this.getKey_store_path())
                .append("\n        ")
                .append("trust_store_path: ")
                .append(this.getTrust_store_path());

        // An empty password, which build() stores for an unset one, is skipped exactly like null.
        if (showPasswords && this.getKey_store_password() != null && !this.getKey_store_password().isEmpty()) {
            String pass = null;
            try {
                pass = manager.encryptDataToString("key.passphrase", this.getKey_store_password());
            } catch (Exception e) {
                e.printStackTrace();
            }
            stringBuilder.append("\n        ")
            .append("key_store_password: ")
                    .append(pass);
        }

        if (showPasswords && this.getTrust_store_password() != null && !this.getTrust_store_password().isEmpty()) {
            String pass = null;
            try {
                pass = manager.encryptDataToString("key.passphrase", this.getTrust_store_password());
            } catch (Exception e) {
                e.printStackTrace();
            }
            stringBuilder.append("\n        ")
            .append("trust_store_password: ")
                    .append(pass)
            .append("\n");
        }

        return stringBuilder.toString();
    }


    /* SnakeYaml stand property getters and setters */
    public String getKey_store_path() {
        return key_store_path;
    }

    public void setKey_store_path(String keyStorePath) {
        this.key_store_path = keyStorePath;
    }

    /**
     * Package-private, unlike the path getter above, so code outside the package reads it through
     * getKeyStorePassword.
     */
    String getKey_store_password() {
        return key_store_password;
    }

    void setKey_store_password(String keyStorePassword) {
        this.key_store_password = keyStorePassword;
    }

    String getTrust_store_path() {
        return trust_store_path;
    }

    void setTrust_store_path(String trustStorePath) {
        this.trust_store_path = trustStorePath;
    }

    String getTrust_store_password() {
        return trust_store_password;
    }

    void setTrust_store_password(String trustStorePassword) {
        this.trust_store_password = trustStorePassword;
    }


    /**
     * Collects values with chained setters; each call returns the same builder, and a repeated
     * call for a field overwrites the earlier value.
     */
    public static class Builder {
        private String keyStorePath;
        private String keyStorePassword;
        private String trustStorePath;
        private String trustStorePassword;

        public Builder setKeyStorePath(String keyStorePath) {
            this.keyStorePath = keyStorePath;
            return this;
        }

        public Builder setKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        public Builder setTrustStorePath(String trustStorePath) {
            this.trustStorePath = trustStorePath;
            return this;
        }

        public Builder setTrustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }


        /**
         * Writes the empty-string defaults back onto the builder itself, so a second build() gives
         * the same values. A builder with nothing set yields four empty strings.
         */
        public SSLSettings build() {
            if (keyStorePath == null) {
                keyStorePath = "";
            }
            if (keyStorePassword == null) {
                keyStorePassword = "";
            }
            if (trustStorePath == null) {
                trustStorePath = "";
            }
            if (trustStorePassword == null) {
                trustStorePassword = "";
            }
            return new SSLSettings(this);
        }
    }

}
