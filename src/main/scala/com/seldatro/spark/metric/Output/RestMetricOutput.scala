package com.seldatro.spark.metric.Output

import java.net.URI
import java.nio.charset.StandardCharsets

import com.seldatro.spark.metric.listener.SparkMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.typesafe.config.Config
import org.apache.commons.lang.exception.ExceptionUtils
import org.apache.commons.net.util.Base64
import org.apache.http.client.methods.{CloseableHttpResponse, HttpPost}
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

/**
  * Metric type for manage output rest
  */
class RestMetricOutput(config: Config) extends MetricOutput {

  /**
    * Url rest endpoint
    */
  private lazy val url = config.getString("url")

  /**
    * Enable basic auth
    */
  private lazy val auth = config.getBoolean("auth")

  /**
    * Requested skip of hostname verification, false when not configured
    */
  private lazy val disableHostnameVerification = Try(config.getBoolean("disable-hostname-verification")).getOrElse(false)

  /**
    * Save metrics
    *
    * @param metrics          : Seq of metrics to be sent
    * @param bi               : Business information about metrics
    */
  override def save(metrics: Seq[SparkMetricListener[AnyRef]], bi: BusinessInformation): Unit = {
    logger.info("Save metrics Rest")
    metrics.foreach(listener => sendMetric(listener, bi))
  }

  /**
    * Send a metric
    *
    * @param listener    : data to be sent
    * @param bi          : business info data
    */
  protected def sendMetric(listener: SparkMetricListener[AnyRef], bi: BusinessInformation): Unit = {
    val client = urlConnection
    // Failures while building the post are outside the try and reach the caller.
    val post = createHttpPost(listener, bi)
    try {
      val resp: CloseableHttpResponse = client.execute(post)
      // Only exceptions are reported; the response status is not inspected.
      resp.close()
    } catch {
      // Any failure of the request is only logged, so the remaining metrics are still sent.
      case t: Throwable => traceError(t)
    } finally client.close()
  }

  /**
    * Open Url Connection
    */
  protected def urlConnection: CloseableHttpClient = {
    logger.info("Create connection metrics Rest")
    if (disableHostnameVerification) {
      logger.warn("Hostname verification cannot be disabled, the default verifier is used")
    }
    HttpClientBuilder.create.build()
  }

  /**
    * Create http post from listener and configuration
    *
    * @param listener : Listener data
    */
  protected def createHttpPost(listener: SparkMetricListener[AnyRef], bi: BusinessInformation): HttpPost = {
    logger.info("Create HTTP Post metrics Rest")
    val post = new HttpPost(new URI(url))
    post.addHeader("Content-Type", "application/json")
    // Credentials are read on each post; a missing user or password throws here unless
    // checkConfiguration ran first.
    if (auth) {
      val username = config.getString("user")
      val password = config.getString("password")
      // For user "user" and password "pass" the header value is "Basic dXNlcjpwYXNz".
      val credentials = Base64.encodeBase64(s"$username:$password".getBytes(StandardCharsets.UTF_8))
      post.setHeader("Authorization", "Basic " + new String(credentials, StandardCharsets.UTF_8))
    }
    post.setEntity(new StringEntity(createMessage(listener, bi), StandardCharsets.UTF_8))
    post
  }

  /**
    * Generate json object for listener and BI(Business information)
    *
    * @param listener : Data Listener
    * @param bi       : Business information
    * @return Json
    */
  def createMessage(listener: SparkMetricListener[Any], bi: BusinessInformation): String = {
    logger.info("Create Message metrics Rest")
    val gson: Gson = new Gson
    val listenerJson = listener.toJson
    val biJson = gson.toJson(bi)
    val mapType = new TypeToken[java.util.Map[String, Object]] {}.getType
    // Round-tripping through a generic map lets the two objects be merged; numbers come back as
    // doubles.
    val listenerInfo: java.util.Map[String, Object] = gson.fromJson(listenerJson, mapType)
    val businessInfo: java.util.Map[String, Object] = gson.fromJson(biJson, mapType)
    // Listener keys overwrite business-information keys of the same name, so both end up flat in
    // one map.
    businessInfo.putAll(listenerInfo)
    val finalMessage: mutable.Map[String, Any] = mutable.HashMap()
    finalMessage.put("application", "spark")
    finalMessage.put("metrics", businessInfo)
    // The result has the form {"application":"spark","metrics":{...}}.
    gson.toJson(finalMessage.asJava)
  }

  /**
    * Show error in log
    *
    * @param t : Throwable
    */
  protected def traceError(t: Throwable): Unit = {
    logger.error("Exception message: {}", t.getMessage)
    // Try turns a null cause into "Cause null" instead of a NullPointerException.
    logger.error("Exception cause: {}", Try(t.getCause.getMessage).getOrElse("Cause null"))
    logger.error("Exception stacktrace: {}", ExceptionUtils.getStackTrace(t))
  }

  /**
    * Check if output has correct parameters
    *
    */
  override def checkConfiguration(): Unit = {
    val hasUrl = config.hasPath("url")
    // Typesafe Config throws if "auth" is absent, so the key is required.
    val auth = config.getBoolean("auth")
    val hasUser = config.hasPath("user")
    val hasPassword = config.hasPath("password")

    // With auth enabled, both user and password must be present.
    if (!hasUrl || (auth && !(hasUser && hasPassword))){
      logger.warn("Rest streaming metric output has no valid configuration. No metrics will be sent to monitoring")
      throw new IllegalArgumentException("No correct configuration for RestMetricOutput")
    }
  }
}
