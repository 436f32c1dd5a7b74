/*
 * Provides a main that runs runTask on the arguments, logs the resulting code and exits the JVM
 * with it.
 */
package com.seldatro.spark

trait InitSpark extends SparkLauncher {

  def main(args: Array[String]): Unit = {
    var exitCode = 0
    try {
      exitCode = runTask(args)
    } finally {
      logger.info(s"System Exit Code: ${exitCode}")
      System.exit(exitCode)
    }
  }
}
