/*
 * Runs pre-flight checks before a task starts on an agent; each public check returns a list of
 * error messages, and an empty list means it passed. testTask combines the remote nodetool version
 * check and the mount check with an S3 bucket probe. pathAvailability and fileAvailability test
 * local read and write access; fileAvailability walks the node data root through a chain of
 * private collect helpers that each skip a null directory listing. Every failure is logged as a
 * critical error as well as returned.
 */
package com.amazon.sct.nosqlextractor.services.validator;

import com.amazon.sct.nosqlextractor.IpUtil;
import com.amazon.sct.nosqlextractor.SSHUtil;
import com.amazon.sct.nosqlextractor.exceptions.NodeToolVersionException;
import com.amazon.sct.nosqlextractor.logger.Logger;
import com.amazon.sct.nosqlextractor.logger.SubsystemLogger;
import com.amazon.sct.nosqlextractor.services.configuration.settings.S3BucketSettings;
import com.amazon.sct.nosqlextractor.structures.NodeInfo;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests that the task can run successfully on the agents
 */

public final class TaskPredefineValidator {
  
  /**
   * Static utility holder; the private constructor prevents instances.
   */
  private TaskPredefineValidator() {
  }
  
  public static List<String> testTask(final List<NodeInfo> targetNodes, final S3BucketSettings s3,
                                      final SubsystemLogger logger) {
    Logger.AGENT.writeDebug("Test task");
    List<String> result = new ArrayList<>();
    // Node checks run only for exactly one node that is not local, so with zero or several nodes
    // only S3 is tested.
    if (targetNodes.size() == 1) {
      if (!IpUtil.isLocalHost(targetNodes.get(0))) {
        // The returned list is a fresh ArrayList, so the following addAll calls can append to it.
        result = executeNodetoolCommandOnRemoteMachine(targetNodes, logger);
        result.addAll(isAllNodesMount(targetNodes, logger));
      }
    }
    // A null S3 setting skips the probe entirely instead of producing the "cannot connect" error
    // that s3Availability would add for null.
    if (s3 != null) {
      result.addAll(s3Availability(s3, logger));
    }
    Logger.AGENT.writeDebug("Test task error list: %s", result);
    return result;
  }
  
  public static List<String> isAllNodesMount(final List<NodeInfo> nodes, final SubsystemLogger logger) {
    String msg = "- Node not mount";
    List<String> errors = new ArrayList<>();
    for (NodeInfo nodeInfo : nodes) {
      File file = new File(nodeInfo.getLocalConfigPath());
      if (!file.exists()) {
        logger.writeCriticalError("Config file for node %s not found", nodeInfo.getIp());
        errors.add(nodeInfo.getIp() + msg);
        continue;
      }
      File dir = new File(nodeInfo.getLocalDataRoot());
      // listFiles returns null when the path is not a directory or cannot be read, which the check
      // below counts as unmounted.
      File[] folders = dir.listFiles();
      // A mounted data root holds at least two entries
      if (folders == null || folders.length < 2) {
        logger.writeCriticalError("Data files for node %s not found", nodeInfo.getIp());
        errors.add(nodeInfo.getIp() + msg);
      }
    }
    return errors;
  }
  
  /**
   * Asks each node for its Cassandra version over SSH; only NodeToolVersionException is turned
   * into an error message, and other exceptions propagate to the caller.
   */
  public static List<String> executeNodetoolCommandOnRemoteMachine(final List<NodeInfo> nodes,
                                                                   final SubsystemLogger logger) {
    List<String> errors = new ArrayList<>();
    for (NodeInfo nodeInfo : nodes) {
      try {
        SSHUtil.cassandraVersion(nodeInfo);
      } catch (NodeToolVersionException e) {
        final String msg = e.getMessage();
        logger.writeCriticalError(msg);
        errors.add(msg);
      }
    }
    return errors;
  }
  
  public static List<String> s3Availability(final S3BucketSettings s3Settings,
                                            final SubsystemLogger logger) {
    String msg = "Cannot connect to s3Availability";
    List<String> errors = new ArrayList<>();
    // Yields at most one message, whether the settings are absent or the connection probe fails.
    if (s3Settings == null || !s3Connection(s3Settings, logger)) {
      errors.add(msg);
    }
    return errors;
  }
  
  /**
   * Builds an S3 client from the stored access and secret keys and calls getBucketLocation as a
   * probe, which succeeds only if the bucket is reachable with those credentials.
   */
  private static boolean s3Connection(final S3BucketSettings s3Settings, final SubsystemLogger logger) {
    if (s3Settings == null) {
      logger.writeCriticalError("s3Availability not configured");
      return false;
    } else {
      try {
        final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        // Without a configured region the builder falls back to the SDK default region lookup; if
        // that fails, build throws an SdkClientException that is caught below.
        if (s3Settings.getRegion() != null) {
          builder.withRegion(s3Settings.getRegion());
        }
        final AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProviderChain(
                new AWSStaticCredentialsProvider(
                        new BasicAWSCredentials(s3Settings.getAccessKey(), s3Settings.getSecretKey())
                )
        );
        builder.withCredentials(awsCredentialsProvider);
        AmazonS3 amazonS3 = builder.build();
        amazonS3.getBucketLocation(s3Settings.getBucketName());
      } catch (SdkClientException e) {
        logger.writeCriticalError("s3Availability has bad config");
        return false;
      }
    }
    return true;
  }
  
  /**
   * A path that does not exist fails both permission tests, so it yields the same message twice.
   */
  public static List<String> pathAvailability(final String path,
                                              final String agentId) {
    String msg = "Cannot store agent identifier. Operation not permitted.";
    List<String> errors = new ArrayList<>();
    File file = new File(path);
    if (!file.canWrite()) {
      Logger.AGENT.writeCriticalError("Can't write to path: %s, agent: %s", path, agentId);
      errors.add(msg);
    }
    if (!file.canRead()) {
      Logger.AGENT.writeCriticalError("Can't read from path: %s, agent: %s", path, agentId);
      errors.add(msg);
    }
    return errors;
  }
  
  /**
   * With mainLoadingProcess true, every entry at dataRoot/keyspace/table/ is checked and finding
   * none is an error; otherwise only entries in each table's first backups folder are checked and
   * finding none is not an error. Each collected entry that is not writable adds its own error.
   */
  public static List<String> fileAvailability(List<NodeInfo> nodes, String taskID, boolean mainLoadingProcess) {
    String msg = "Cannot access to cassandra data files.";
    List<String> errors = new ArrayList<>();
    for (NodeInfo nodeInfo : nodes) {
      List<File> dataFiles = collectNodesDataFilesInSubPath(mainLoadingProcess, new File(nodeInfo.getLocalDataRoot()));
      if (dataFiles.isEmpty() && mainLoadingProcess) {
        final String error = msg + "Can't find files in path: " + nodeInfo.getLocalDataRoot() + ", task: " + taskID;
        Logger.AGENT.writeCriticalError(error);
        errors.add(error);
        continue;
      }
      
      for (File candidate : dataFiles) {
        if (!candidate.canWrite()) {
          final String error = msg + "Can't write to file:" + candidate.getAbsolutePath() + ", task: " + taskID;
          Logger.AGENT.writeCriticalError(error);
          errors.add(error);
        }
      }
    }
    return errors;
  }
  
  private static List<File> collectNodesDataFilesInSubPath(boolean mainLoadingProcess, File nodeLocalDataRoot) {
    List<File> result = new ArrayList<>();
    // Keyspace folders whose names contain "system", such as system_auth, are left out.
    File[] keySpaces = nodeLocalDataRoot.listFiles((dir, name) -> !name.contains("system"));
    collectKeySpaces(mainLoadingProcess, result, keySpaces);
    return result;
  }
  
  private static void collectKeySpaces(boolean mainLoadingProcess, List<File> result, File[] keySpaces) {
    if (keySpaces == null) {
      return;
    }
    for (File keySpace : keySpaces) {
      File[] columnFamilies = keySpace.listFiles();
      collectColumnsFamily(mainLoadingProcess, result, columnFamilies);
    }
  }
  
  private static void collectColumnsFamily(boolean mainLoadingProcess, List<File> result, File[] columnFamilies) {
    if (columnFamilies == null) {
      return;
    }
    if (mainLoadingProcess) {
      for (File columnFamily : columnFamilies) {
        File[] listFiles = columnFamily.listFiles();
        collectDataFamily(result, listFiles);
      }
    } else {
      for (File columnFamily : columnFamilies) {
        File[] listFiles = columnFamily.listFiles((dir, name) -> name.contains("backups"));
        collectBackupsFolder(result, listFiles);
      }
    }
  }
  
  private static void collectBackupsFolder(List<File> result, File[] backups) {
    if (backups == null || backups.length == 0) {
      return;
    }
    // Only the first matching entry from the listing is used.
    File[] listFiles = backups[0].listFiles();
    collectDataFamily(result, listFiles);
  }
  
  private static void collectDataFamily(List<File> result, File[] listFiles) {
    if (listFiles == null) {
      return;
    }
    // Subdirectories are added along with plain files, so they also undergo the writability test.
    result.addAll(Arrays.asList(listFiles));
  }
}
