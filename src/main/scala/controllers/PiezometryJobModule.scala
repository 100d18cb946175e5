/*
 * Receives piezometry job messages and dispatches them by routing key; only the
 * indicator-calculation key does work, and any other key is just logged. Indicator jobs read their
 * filters from the job parameters, then run SPI and threshold indicator calculations on the
 * selected stations, each only when its flag is set.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.job.PiezometryJobIndicatorInput
import fr.aquasys.daeau.job.model.JobParameters
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.PiezometryRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.utils.{JobLogUtil, JobUtil}

@Singleton
class PiezometryJobModule @Inject() (implicit spiController: SPIController,
                                     jobLogUtil: JobLogUtil) extends Model {

  /**
    * @return the routing key of the model
    */
  override def getRoutingKey(): String = PiezometryRouting.PIEZOMETRY_JOBS

  /**
    * Execute the correct function depending on the routing key
    * @param routingKey
    */
  override def execute(routingKey: String, message: JobInput): Unit = {
    routingKey match {
      case PiezometryRouting.PIEZOMETRY_JOB_INDICATORS_CALCULATION => calculateIndicators(message)
      case _ => logUtil.info(s"Bad routing key => $routingKey")
    }
  }

  def calculateIndicators(message: JobInput): Unit = {
    val jobExecutionId: Long = message.jobExecutionId

    val filters = JobUtil.getFilters(new JobParameters(message),
      jobExecutionId, jobLogUtil, new PiezometryJobIndicatorInput(), keepProfile = false)

    // The flags are optional; an absent or false flag skips that calculation, and when both are
    // true SPI runs before the threshold indicator.
    if(filters.spi.contains(true)) {
      spiController.calculateSPIFromJob(filters.stationCodes, filters)(jobExecutionId)
    }

    if(filters.threshold.contains(true)) {
      spiController.calculateThresholdIndicatorFromJob(filters.stationCodes, filters)(jobExecutionId)
    }
  }
}
