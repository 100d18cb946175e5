/*
 * Seeds the diagnostic solution table with fixed entries when this class is constructed. The
 * existing solutions are read once, and then each of four groups is passed to createSolutions only
 * if that group's leading code is missing from the read. Because each group is judged by one code,
 * a second run inserts nothing. A group whose leading code exists is skipped whole, even if later
 * codes in it are missing.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.itf.PiezometerDiagnosticDao
import domain.EventSolution

@Singleton
class OnStartupModule @Inject() (implicit piezometerDiagnosticDao: PiezometerDiagnosticDao){

  /**
   * This snapshot is taken before any insert, and every check below tests against it. Rows created
   * by an earlier block are therefore not seen by later checks, which does not matter because the
   * groups' codes do not overlap.
   */
  val solutions: Seq[EventSolution] = piezometerDiagnosticDao.getAllSolution()

  // Code 1 stands for the whole group 1 to 3, so a first start inserts all three.
  if(!solutions.exists(s => s.codeSolution == 1)) piezometerDiagnosticDao.createSolutions(Seq(
    EventSolution(1, Some("Initialisation de la station"), Some("0"), None, Some("ADMIN"), None, None, None, None),
    EventSolution(2, Some("Remplacement de matériel"), Some("0"), None, Some("ADMIN"), None, None, None, None),
    EventSolution(3, Some("Enlèvement de matériel"), Some("0"), None, Some("ADMIN"), None, None, None, None)
  ))

  // Code -100 stands for the ten entries -100 to -109, each of which also gets a text key in its
  // last field.
  if(!solutions.exists(s => s.codeSolution == -100)) piezometerDiagnosticDao.createSolutions(Seq(
    EventSolution(-100, Some("Mesure tension télétransmission"), Some("0"), None, Some("ADMIN"), None, None, None, Some("MESURE_TENSION_TELETRANSMISSION")),
    EventSolution(-101, Some("Remplacement piles télétransmission"), Some("0"), None, Some("ADMIN"), None, None, None, Some("REMPLACEMENT_PILES_TELETRANSMISSION")),
    EventSolution(-102, Some("Test signal Orange"), Some("0"), None, Some("ADMIN"), None, None, None, Some("TEST_SIGNAL_ORANGE")),
    EventSolution(-103, Some("Test signal Bouyges"), Some("0"), None, Some("ADMIN"), None, None, None, Some("TEST_SIGNAL_BOUYGUES")),
    EventSolution(-104, Some("Test signal SFR"), Some("0"), None, Some("ADMIN"), None, None, None, Some("TEST_SIGNAL_SFR")),
    EventSolution(-105, Some("Recalibration capteur"), Some("0"), None, Some("ADMIN"), None, None, None, Some("RECALIBRATION_CAPTEUR")),
    EventSolution(-106, Some("Remplacement piles capteur"), Some("0"), None, Some("ADMIN"), None, None, None, Some("REMPLACEMENT_PILES_CAPTEUR")),
    EventSolution(-107, Some("Mesure tension centrale"), Some("0"), None, Some("ADMIN"), None, None, None, Some("MESURE_TENSION_CENTRALE")),
    EventSolution(-108, Some("Remplacement piles centrale"), Some("0"), None, Some("ADMIN"), None, None, None, Some("REMPLACEMENT_PILES_CENTRALE")),
    EventSolution(-109, Some("Mesure profondeur station"), Some("0"), None, Some("ADMIN"), None, None, None, Some("MESURE_PROFONDEUR_STATION"))
  ))

  // The same pattern applies to -110 to -114. This group is checked on its own, so it is still
  // added on a database seeded with only the earlier groups.
  if(!solutions.exists(s => s.codeSolution == -110)) piezometerDiagnosticDao.createSolutions(Seq(
    EventSolution(-110, Some("Test transmission"), Some("0"), None, Some("ADMIN"), None, None, None, Some("TEST_TRANSMISSION")),
    EventSolution(-111, Some("Tension piles capteur"), Some("0"), None, Some("ADMIN"), None, None, None, Some("TENSION_PILES_CAPTEUR")),
    EventSolution(-112, Some("Dessicant remplacé"), Some("0"), None, Some("ADMIN"), None, None, None, Some("DESSICANT_REMPLACE")),
    EventSolution(-113, Some("Réinitialisation station"), Some("0"), None, Some("ADMIN"), None, None, None, Some("REINITIALISATION_STATION")),
    EventSolution(-114, Some("Firmware mis à jour"), Some("0"), None, Some("ADMIN"), None, None, None, Some("FIRMWARE_MIS_A_JOUR"))
  ))

  // The last group, -115 to -118, is keyed on -115.
  if(!solutions.exists(s => s.codeSolution == -115)) piezometerDiagnosticDao.createSolutions(Seq(
    EventSolution(-115, Some("Récupération des données"), Some("0"), None, Some("ADMIN"), None, None, None, Some("RECUPERATION_DES_DONNEES")),
    EventSolution(-116, Some("Remplacement mesure niveau"), Some("0"), None, Some("ADMIN"), None, None, None, Some("REMPLACEMENT_MESURE_NIVEAU")),
    EventSolution(-117, Some("Joints toriques graissés"), Some("0"), None, Some("ADMIN"), None, None, None, Some("JOINTS_TORIQUES_GRAISSES")),
    EventSolution(-118, Some("Date et heure recalibrées"), Some("0"), None, Some("ADMIN"), None, None, None, Some("DATE_HEURE_RECALIBREES"))
  ))

}
