/*
 * Builds a service's .properties file in the config target directory, starting from the settings
 * loaded out of workgroup.yml. The service's attributes from the app config are added to those
 * settings. If customization.yml exists, it is merged in, and the result is written as
 * <serviceName>.properties. Any exception along the way is rethrown as a ConfigurationException
 * marked as a failed property-file write.
 */
package com.elverel.service.helpers;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.AppConfigUtils;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.util.CryptoWorkgroupFile;

import java.nio.file.Path;

public abstract class JavaServiceConfigurationDeployer extends ServiceConfigurationDeployer {

    public JavaServiceConfigurationDeployer(TabServiceEnvironment tabServiceEnvironment) {
        super(tabServiceEnvironment);
    }

    @Override
    public void writePropertiesFile(String serviceName) {
        TabServiceEnvironment tabServiceEnvironment = getTabServiceEnvironment();
        try {
            Path targetDirectory = tabServiceEnvironment.getConfigTargetDir();

            Path templatePropertiesFile = targetDirectory.resolve("workgroup.yml");
            IConfigurationSettings properties = CryptoWorkgroupFile.load(templatePropertiesFile);

            // Service attributes are applied before customization.yml is merged in.
            AppConfigUtils.putServiceAttributesToProperties(properties, serviceName, getAppConfig());
            Path customizationsYml = targetDirectory.resolve("customization.yml");
            if (customizationsYml.toFile().exists()) {
                // Customizations are read with a no-op crypto provider, while workgroup.yml goes
                // through CryptoWorkgroupFile.
                IConfigurationSettings customizationProperties = ConfigurationSettingsImpl.newConfigurationSettingsFromFile(customizationsYml,
                        CryptoProviderFactory.getNoOpCryptoProvider());
                properties.mergeWith(customizationProperties);
            }
            AppConfigUtils.writeAppPropertiesFile(targetDirectory.resolve(serviceName + ".properties"), properties);
        } catch (Exception e) {
            // Every exception type is wrapped, keeping the original as cause and including its
            // message in the text.
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_WRITE_PROPERTY_FILES,
                    "Writing " + serviceName + " property files failed: " + e.getMessage(), e);
        }
    }
}
