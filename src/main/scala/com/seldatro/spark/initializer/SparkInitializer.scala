/*
 * Builds or reuses a SparkSession named from environment variables, falling back to defaults that
 * a mixing class can override. initSparkSession wraps createSparkSession and adds debug logging of
 * the system classpath and of every session config entry. runId and jobName are read from the
 * environment once, when the trait is initialized.
 */
package com.seldatro.spark.initializer

import java.net.URLClassLoader
import java.time.LocalDateTime

import com.seldatro.spark.constants.Constants
import org.apache.spark.sql.SparkSession
import com.typesafe.scalalogging.LazyLogging

trait SparkInitializer extends LazyLogging {

  lazy val projectEnv: String = "projectEmpty"
  lazy val applicationEnv: String = "applicationEmpty"
  val runId: String = sys.env.getOrElse(Constants.RUN_ID, "runIdEmpty")
  val jobName: String = sys.env.getOrElse(Constants.MESOS_TASK_ID, "jobNameEmpty")

  def initSparkSession(): SparkSession = {
    if (logger.underlying.isDebugEnabled) {
      val classloader = ClassLoader.getSystemClassLoader
      classloader.asInstanceOf[URLClassLoader].getURLs.toList.foreach(url => logger.debug(url.getFile))
    }

    def logIt(tuple: (String, String)): Unit = logger.debug("Key:{}, Value:{}", tuple._1, tuple._2)

    val sparkSession = createSparkSession()
    sparkSession.conf.getAll.foreach(logIt)
    sparkSession
  }

  def createSparkSession(): SparkSession = {
    val project = sys.env.getOrElse(Constants.PROJECT_ENV, projectEnv)
    val application = sys.env.getOrElse(Constants.APPLICATION_ENV, applicationEnv)
    // Without a component name the current timestamp is used instead
    val component = sys.env.getOrElse(Constants.COMPONENT_ENV, LocalDateTime.now)
    // For example, with JOB_PROJECT=p and JOB_APPLICATION=a but no JOB_COMPONENT, the name is p-a-
    // followed by the current LocalDateTime.
    val applicationName = s"$project-$application-$component"

    SparkSession.builder().appName(applicationName).getOrCreate()
  }

}
