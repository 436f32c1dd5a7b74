package com.seldatro.spark.metric.Output.streaming

import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets

import scala.io.Source
import scala.util.Try
import org.apache.commons.lang.exception.ExceptionUtils
import org.apache.commons.net.util.Base64
import com.seldatro.spark.metric.model.streaming.StreamingListenerModel
import com.typesafe.config.Config
import org.apache.http.client.methods.{CloseableHttpResponse, HttpPost}
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

/**
  * Streaming Metric output implementation to send the metrics data to a REST service.
  * The metric is sent as json, composed with the application name. The credentials are encoded using Base64.
  * The connection always uses the default hostname verification of the HTTP client. The
  * disable-hostname-verification setting is read but the hostname is verified regardless.
  * @param config configuration. Must have url, auth. Auth is a boolean to active the authentication with no empty user and
  *               password. Optional disable-hostname-verification with true or false.
  * @tparam A Streaming model to write. Must extend from StreamingListenerModel
  */
class RestStreamingMetricOutput[A <: StreamingListenerModel](config: Config) extends StreamingMetricOutput[A] {

  lazy private val url: String = config.getString("url")
  lazy private val auth: Boolean = config.getBoolean("auth")
  /**
   * A missing or non-boolean setting reads as false instead of throwing.
   */
  lazy private val disableHostnameVerification: Boolean = Try(config.getBoolean("disable-hostname-verification")) getOrElse false

  override def save(model: A): Unit = {
    logger.info("Save streaming metrics Rest")
    sendMetric(model.toJson)
  }

  /**
    * Check the response and log it when the status code is not 200.
    * @param resp Response from the http connection
    */
  def checkResponse(resp: CloseableHttpResponse): Unit = {
    // Only exactly 200 counts as success; other 2xx codes such as 201 or 204 are logged as errors
    // too.
    if (resp.getStatusLine.getStatusCode != 200) {
      logger.error("Response Status Code: {}", resp.getStatusLine.getStatusCode)
      logger.error("Response Body:\n{}", contentToString(resp.getEntity.getContent))
    }
  }

  /**
    * Return a string from the input stream
    * @param content InputStream. Usually the response body
    * @return text value to the content parameter
    */
  def contentToString(content: InputStream): Any =
    // Decodes with the default codec and joins lines with "\n", so original line endings are not
    // kept.
    Source.fromInputStream(content).getLines.mkString("\n")

  /**
    * Send metric sending the message and checking the response
    * @param modelJson String with the data in json format
    */
  protected def sendMetric(modelJson: String): Unit = {
    val client = urlConnection
    val post = createHttpPost(modelJson)
    try {
      val resp = client.execute(post)
      try checkResponse(resp) finally resp.close()
    } catch {
      // Failures while executing or checking the request are only logged, never rethrown. Errors
      // from building the request above the try still propagate to save.
      case t: Throwable =>
        traceError(t)
    } finally client.close()
  }

  /**
    * Connection with the server. The client uses the default hostname verification,
    * whatever the value of disableHostnameVerification
    * @return CloseableHttpClient to create a request
    */
  protected def urlConnection: CloseableHttpClient = {
    logger.info("Create connection metrics Rest")
    if (disableHostnameVerification)
      logger.warn("disable-hostname-verification is set, but hostname verification stays enabled")
    HttpClientBuilder.create().build()
  }

  /**
    * Create the HTTP Post for the streaming metric
    * @param modelJson Streaming metric
    * @return HttpPost data with url, header, authentication(optional) and body
    */
  protected def createHttpPost(modelJson: String): HttpPost = {
    logger.info("Create HTTP Post metrics Rest")
    val post = new HttpPost(new URI(url))
    post.addHeader("Content-Type", "application/json")

    // user and password are read only when auth is true; checkConfiguration requires both paths in
    // that case.
    if (auth) {
      val username = config.getString("user")
      val password = config.getString("password")
      // For user "u" and password "p" the header becomes "Basic dTpw".
      val credentials = Base64.encodeBase64(s"$username:$password".getBytes(StandardCharsets.UTF_8))

      post.setHeader("Authorization", "Basic " + new String(credentials, StandardCharsets.UTF_8))
    }
    post.setEntity(new StringEntity(composeMessage(modelJson), StandardCharsets.UTF_8))
    post
  }

  /**
   * Wraps the model JSON, e.g. {"a":1} becomes
   * {"application":"spark-streaming","metrics":{"a":1}}. Input that is not valid JSON makes parse
   * throw.
   */
  private def composeMessage(modelJson: String): String = {
    val metricJson = parse(modelJson)
    val messageJson = ("application" -> "spark-streaming") ~
      ("metrics" -> metricJson)
    val message = compact(render(messageJson))

    logger.debug("Metric to send:\n{}", message)
    message
  }

  /**
    * Trace a throwable to log the error
    * @param t Throwable exception or error
    */
  protected def traceError(t: Throwable): Unit = {
    logger.error("Exception message: {}", t.getMessage)
    // getCause may be null; Try turns the resulting exception into "Cause null".
    logger.error("Exception cause: {}", Try(t.getCause.getMessage) getOrElse "Cause null")
    logger.error("Exception stacktrace: {}", ExceptionUtils.getStackTrace(t))
  }

  override def checkConfiguration(): Unit = {
    val hasUrl = config.hasPath("url")
    // Uses getBoolean, not hasPath, so a missing auth path throws a ConfigException here rather
    // than the IllegalArgumentException below.
    val auth = config.getBoolean("auth")
    val hasUser = config.hasPath("user")
    val hasPassword = config.hasPath("password")

    // && binds tighter than ||, so this rejects a missing url, or auth enabled without both user
    // and password.
    if (!hasUrl || auth && (!hasUser || !hasPassword)) {
      logger.warn("Rest streaming metric output has no valid configuration. No streaming metrics will be sent to monitoring")
      throw new IllegalArgumentException("No correct configuration for RestStreamingMetricOutput")
    }
  }
}
