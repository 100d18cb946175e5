// Stand-in for the platform's messaging library: routing keys of the topic exchange.
package fr.aquasys.rabbitmq.api.constant

object CmsRouting {
  val FACEBOOK_PUBLISH = "cms.facebook.publish"
}

object ReferencialRouting {
  val CONTRIBUTOR_READ_ID = "referencial.contributor.read.id"
}

object MailRouting {
  val SEND_MAIL = "mail.send"
}
