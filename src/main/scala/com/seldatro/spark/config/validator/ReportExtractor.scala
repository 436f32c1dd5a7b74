/*
 * Filters a JSON schema processing report down to the messages at or above a minimum level,
 * walking its iterator once and returning them in reverse order.
 */
package com.seldatro.spark.config.validator

import com.github.fge.jsonschema.core.report.{LogLevel, ProcessingMessage, ProcessingReport}

import scala.annotation.tailrec

object ReportExtractor extends ReportExtractor

class ReportExtractor {

  def messages(report: ProcessingReport, minLevel: LogLevel): List[ProcessingMessage] = {

    def isSeverityEnough(message: ProcessingMessage, level: LogLevel): Boolean =
      // Enum compareTo follows declaration order, so a message passes when its level is declared
      // at or after the given one.
      message.getLogLevel.compareTo(level) >= 0

    def append(message: ProcessingMessage, messages: List[ProcessingMessage]): List[ProcessingMessage] =
      // Prepending reverses order: matching messages A then B give List(B, A).
      if (isSeverityEnough(message, minLevel)) message :: messages
      else messages

    @tailrec
    def innerMessages(iter: java.util.Iterator[ProcessingMessage],
                      acc: List[ProcessingMessage]): List[ProcessingMessage] =
      if (iter.hasNext) innerMessages(iter, append(iter.next(), acc))
      else acc

    innerMessages(report.iterator(), Nil)
  }

}
