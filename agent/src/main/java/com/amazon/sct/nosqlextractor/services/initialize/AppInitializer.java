/*
 * Startup steps that load project settings, log environment details, and set the Cassandra system
 * properties from the first target node. Instances come only from initialize(), and each step is
 * called separately on the returned object.
 */
package com.amazon.sct.nosqlextractor.services.initialize;

import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.AgentSettings;
import com.amazon.sct.nosqlextractor.services.configuration.settings.SettingsProvider;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

public final class AppInitializer {

  private AppInitializer() {
  }

  public static AppInitializer initialize() {
    return new AppInitializer();
  }

  /**
   * The settings result is discarded; the annotation silences the analysis warning about the
   * ignored return value.
   */
  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
  public void initSettings() {
    SettingsProvider.getInstance().getCurrentProjectSettings();
  }

  public void initLogger() {
    Logger.AGENT.writeInfo("Starting logger initialization.");
    // Writes the current settings to the log, followed by environment and memory details.
    SettingsProvider.getInstance().getCurrentProjectSettings().dumpSettings();
    Logger.writeEnvironmentInfo();
    Logger.writeMemoryInfo();
    Logger.AGENT.writeInfo("Logger initialized successfully!");
  }

  public void initMementoThread() {
    SettingsProvider.getInstance().getCurrentProjectSettings();
  }

  public void initProperty() {
    // Only the first node configures these properties; get(0) throws if the target node list is
    // empty.
    final NodeInfo info = AgentSettings.getInstance().getTarget_nodes().get(0);
    System.setProperty(
        "cassandra.config", "file:///" + Objects.requireNonNull(info.getLocalConfigPath()));
    System.setProperty(
        "cassandra.config.loader",
        "com.amazon.sct.nosqlextractor.processor.origin.adapter.CassandraConfigLoader");
    System.setProperty("cassandra.config.provider", info.getIp());
    // Derives the rack/DC path by replacing "cassandra.yaml" in the config path, the same way as
    // ObjectInfoProvider.prepare.
    System.setProperty(
        "cassandra-rackdc.properties",
        "file:///" + Objects.requireNonNull(
            info.getLocalConfigPath().replace("cassandra.yaml",
                "cassandra-rackdc.properties")));
  }
}
