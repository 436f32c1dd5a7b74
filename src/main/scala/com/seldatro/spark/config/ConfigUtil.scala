package com.seldatro.spark.config

import java.io.File

import com.typesafe.config.{Config, ConfigException, ConfigFactory}
import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.SparkContext

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

object ConfigUtil extends LazyLogging {

  /**
    * Method to obtain config from args
    *
    * @param args Obtained args of the execution
    * @return Config data
    */
  def getConfigFromArgs(ctx: SparkContext, args: Seq[String]): Config = {

    logger.info(s"Read config from args:  ${args.mkString(",")}")
    args match {
      // Checked before the local-file case, so any single argument starting with "hdfs" in any
      // letter case is read from HDFS.
      case Seq(path) if path.toLowerCase.startsWith("hdfs") => loadConfigFromHDFS(ctx, path)
      case Seq(path) if path.nonEmpty => loadConfigFile(path)
      // No arguments, several arguments or one empty string all fall back to ConfigFactory.load().
      case _ => ConfigFactory.load()
    }
  }

  /**
    * Method to obtain config from file
    *
    * @param path Local path for the config file
    * @return Config data
    */
  private def loadConfigFile(path: String): Config = {
    logger.info("Read config from File")
    val myConfigFile = Try(new File(path))
    myConfigFile match {
      case Failure(_) => throw new RuntimeException("Error reading the config file")
      case Success(_) => ConfigFactory.parseFile(myConfigFile.get) match {
        // A missing file parses to an empty config instead of failing, so an empty entry set is
        // treated as missing or invalid. Only leaf values count, so a file holding only empty
        // objects is also rejected.
        case conf if conf.entrySet().size() == 0 =>
          throw new RuntimeException(s"File $path does not exist or file is Invalid config File")
        case conf => conf
      }
    }
  }

  /**
    * Method to obtain config from HDFS
    *
    * @param hdfsPathConf hdfs path for the config file
    * @return Config data
    */
  private def loadConfigFromHDFS(ctx: SparkContext, hdfsPathConf: String): Config = {
    logger.info("Read config from HDFS")
    val configLines = ctx.textFile(hdfsPathConf)
    // Rejecting an empty file here keeps an empty string from parsing to an empty config.
    if (configLines.isEmpty()) {
      throw new RuntimeException(s"The file $hdfsPathConf is Empty")
    } else {
      // All lines are collected to the driver in file order and rejoined with newlines to restore
      // the original text.
      val stringConfig = configLines.collect().mkString("\n")
      logger.info("configFile: " + stringConfig)
      ConfigFactory.parseString(stringConfig)
    }
  }

  implicit class ConfigUtil(config: Config) {
    // Reads the path as a list of configs, falling back to a single config
    def getConfigListOrConfig(path: String): Seq[Config] = {
      Try(config.getConfigList(path)) match {
        case Success(configList) => configList.asScala
        // WrongType means the path holds a single object, returned as a one-element list. A
        // missing path fails differently and is rethrown.
        case Failure(_: ConfigException.WrongType) => Seq(config.getConfig(path))
        case Failure(e) => throw e
      }
    }
  }

}
