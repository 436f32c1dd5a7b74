package com.seldatro.spark.constants

/**
 * Key names looked up in sys.env by SparkInitializer, and DASH, which SparkLauncher splits a
 * failure message on to read its exit code.
 */
object Constants {
  val PROJECT_ENV: String = "JOB_PROJECT"
  val APPLICATION_ENV: String = "JOB_APPLICATION"
  val COMPONENT_ENV: String = "JOB_COMPONENT"
  val RUN_ID: String = "RUN_ID"
  val MESOS_TASK_ID: String = "MESOS_TASK_ID"
  val DASH: String =" - "
}
