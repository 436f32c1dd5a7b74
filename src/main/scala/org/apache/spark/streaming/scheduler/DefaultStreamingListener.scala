package org.apache.spark.streaming.scheduler

import com.seldatro.spark.metric.Output.streaming.StreamingMetricOutput
import com.seldatro.spark.metric.listener.StreamingMetricListener
import com.seldatro.spark.metric.model.BusinessInformation
import com.seldatro.spark.metric.model.streaming.DefaultStreamingListenerModel
import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging

import scala.collection.parallel.CollectionsHaveToParArray
import scala.util.{Failure, Success, Try}

class DefaultStreamingListener(bi: BusinessInformation, outputConfig: Seq[Config] = None.orNull)
  extends StreamingMetricListener[DefaultStreamingListenerModel] with LazyLogging {
  /**
   * Save actual streaming metrics for running query
   */
  val result: DefaultStreamingListenerModel = new DefaultStreamingListenerModel(bi)
  /**
   * Built from the constructor's outputConfig when one is given, else empty until createOutputs
   * runs. While empty, saveToOutputs writes nothing.
   */
  var outputs: Seq[StreamingMetricOutput[DefaultStreamingListenerModel]] = Seq()
  Option(outputConfig).foreach(createOutputs)

  override def createOutputs(config: Seq[Config]): Unit = {
    outputs = config.flatMap { output =>
      // getString sits outside the Try. A config with no "type" throws and aborts the whole call,
      // which leaves the previous outputs in place.
      logger.info(s"Adding output to listener: '${output.getString("type").toLowerCase}'")
      // An output that fails to build is logged and dropped, and the remaining outputs are still
      // added.
      Try(StreamingMetricOutput[DefaultStreamingListenerModel](output)) match {
        case Success(out) => Some(out)
        case Failure(ex) => logger.error("Error creating output, it is skipped", ex); None
      }
    }
  }

  /**
   * Set Application start status
   *
   * @param time : App start time
   */
  override def setApplicationStart(time: Long): Unit = {
    logger.debug(s"Set Application start time to: $time")
    result.time_init = time
  }

  /**
   * Set application id
   *
   * @param app : App name id
   */
  override def setApplicationId(app: String): Unit = {
    logger.debug(s"Set Application ID to: $app")
    result.runId = app
  }

  /**
   * Set job name
   *
   * @param name : job literal name
   */
  override def setJobName(name: String): Unit = {
    logger.debug(s"Set Job Name to: $name")
    result.jobName = name
  }

  /**
   * Called when a receiver has been started
   */
  override def onReceiverStarted(receiverStarted: StreamingListenerReceiverStarted): Unit = {
    logger.debug("onReceiverStarted event")
    // Start, error and stop events all pass their receiver info to the same update.
    result.updateReceiver(receiverStarted.receiverInfo)
  }

  /**
   * Called when a receiver has reported an error
   */
  override def onReceiverError(receiverError: StreamingListenerReceiverError): Unit = {
    logger.debug("onReceiverError event")
    result.updateReceiver(receiverError.receiverInfo)
  }

  /**
   * Called when a receiver has been stopped
   */
  override def onReceiverStopped(receiverStopped: StreamingListenerReceiverStopped): Unit = {
    logger.debug("onReceiverStopped event")
    result.updateReceiver(receiverStopped.receiverInfo)
  }

  /**
   * Called when a batch of jobs has been submitted for processing.
   */
  override def onBatchSubmitted(batchSubmitted: StreamingListenerBatchSubmitted): Unit = {
    logger.debug("onBatchSubmitted event")
    result.submittedBatch(batchSubmitted.batchInfo)
  }

  /**
   * Called when processing of a batch of jobs has started.
   */
  override def onBatchStarted(batchStarted: StreamingListenerBatchStarted): Unit = {
    logger.debug("onBatchStarted event")
    result.startedBatch(batchStarted.batchInfo)
  }

  /**
   * Called when processing of a batch of jobs has completed.
   */
  override def onBatchCompleted(batchCompleted: StreamingListenerBatchCompleted): Unit = {
    logger.debug("onBatchCompleted event")
    result.completedBatch(batchCompleted.batchInfo)
    // Outputs are written after every completed batch and receive the accumulated result each
    // time.
    saveToOutputs()
  }

  /**
   * Called when processing of a job of a batch has started.
   */
  override def onOutputOperationStarted(outputOperationStarted: StreamingListenerOutputOperationStarted): Unit = {
    logger.debug("onOutputOperationStarted event")
    super.onOutputOperationStarted(outputOperationStarted)
  }

  /**
   * Called when processing of a job of a batch has completed.
   */
  override def onOutputOperationCompleted(outputOperationCompleted: StreamingListenerOutputOperationCompleted): Unit = {
    logger.debug("onOutputOperationCompleted event")
    super.onOutputOperationCompleted(outputOperationCompleted)
  }

  /**
   * Save listener information in every output, logging failed ones
   */
  override def saveToOutputs(): Unit = {
    logger.debug("Saving model to outputs")
    // Outputs save in parallel on the same result instance, so the order in which they are written
    // is not fixed.
    outputs.toParArray.foreach(out =>
      Try {
        out.save(result)
      } match {
        case Success(_) =>
        case Failure(ex) =>
          // The failure is logged and not rethrown, so one failing output neither stops the others
          // nor breaks the listener callback.
          logger.error(s"Error saving metrics for output: $out", ex)
      }
    )
  }
}
