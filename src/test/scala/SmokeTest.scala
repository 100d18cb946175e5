import org.junit.Assert._
import org.junit.Test
import support.TestSupport._

class SmokeTest {
  @Test def seeded(): Unit = assertTrue(query("select count(*) from evt_solutions").head.head.toInt >= 22)
}
