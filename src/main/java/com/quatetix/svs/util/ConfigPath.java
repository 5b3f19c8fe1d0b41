/*
 * Searches four places for the swsvs.ini configuration file and remembers the first hit in a
 * static field. The order is the Windows system32 folder (taken from the windir variable, or a
 * default), the location ConfigFileUtil resolves, the working directory, and the directory JarUtil
 * reports. On each success the method prints a message, caches the path and returns it.
 * findConfigFilePath must run before getConfigFilePath can return anything but null.
 */
package com.quatetix.svs.util;

import com.quatetix.swsvs.util.JarUtil;
import com.quatetix.swsvs.util.ReadEnv;

import java.io.File;

/**
 * Config file of Windows.
 */
public class ConfigPath {
  private static final String DEFAULT_PATH = "c:\\windows";
  private static final String CONFIG_NAME = "swsvs.ini";

  /**
   * Set only when findConfigFilePath succeeds. It is null before that, and a failed search leaves
   * any earlier value in place.
   */
  private static String configFilePath = null;

  public static String getConfigFilePath() {
    return configFilePath;
  }

  /**
   * 配置文件优先级，从高--》低排列：
   * 1、system32目录
   * 2、项目根目录
   * 3、当前目录
   * 4、当前jar包目录
   *
   * @return 找到的配置文件路径，未找到时返回null
   */
  public static String findConfigFilePath() {
    String windir = ReadEnv.getValue("windir");
    String systemPath = "";
    // Without windir, the default gives c:\windows\system32\swsvs.ini.
    if (windir == null) {
      systemPath = DEFAULT_PATH + "\\system32\\" + CONFIG_NAME;
    } else {
      systemPath = windir + "\\system32\\" + CONFIG_NAME;
    }
    if (new File(systemPath).exists()) {
      System.out.println("在系统目录下找到配置文件");
      configFilePath = systemPath;
      return systemPath;
    }

    String path = ConfigFileUtil.getPath(ConfigPath.class, CONFIG_NAME);
    if (path != null && new File(path).exists()) {
      System.out.println("在项目根目录中找到配置文件");
      configFilePath = path;
      return path;
    }


    path = "./" + CONFIG_NAME;
    if (new File(path).exists()) {
      System.out.println("在当前目录下找到配置文件");
      configFilePath = path;
      return path;
    }

    JarUtil util = new JarUtil(JarUtil.class);
    path = util.getJarPath() + "/" + CONFIG_NAME;
    if (new File(path).exists()) {
      System.out.println("在JAR包目录下找到配置文件");
      configFilePath = path;
      return path;
    }

    return null;
  }


}
