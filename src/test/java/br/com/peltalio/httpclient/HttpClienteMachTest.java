/*
 * Runs HttpClienteMach.buscaMoeda against PortalMach, which is started once per class as a
 * separate JVM on a loopback port. Each call reaches it through its own proxy host and port
 * arguments. The expected values depend on the rate rows and credentials written during setup.
 */
package br.com.peltalio.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Roda buscaMoeda contra o stand-in do portal (stubs/PortalMach.java), alcançado pelos próprios
 * parâmetros de proxy da chamada. O certificado do stand-in é confiado pelo pom (surefire).
 */
public class HttpClienteMachTest {
	private static Process portal;
	private static int porta;

	@BeforeClass
	public static void iniciaPortal() throws Exception {
		LocalDate hoje = LocalDate.now();
		File taxas = File.createTempFile("taxas", ".csv");
		taxas.deleteOnExit();
		// Rows read reference;target;start;end;value1;value2. The EUR row spans yesterday to
		// tomorrow, so today always falls inside it, and the GBP row leaves value1 empty.
		Files.write(taxas.toPath(), Arrays.asList(
				"USD;BRL;2025-01-01;2025-01-31;5.10;5.20",
				"USD;BRL;2025-02-01;2025-02-28;5.30;5.40",
				"USD;BRL;2025-03-01;2025-03-31;5.50;5.60",
				"EUR;BRL;" + hoje.minusDays(1) + ";" + hoje.plusDays(1) + ";6.10;6.15",
				"GBP;BRL;2025-01-01;2025-01-31;;7.25"));
		// Port 0 makes the portal pick a free port, and the relative source path needs the project
		// root as working directory. Stderr is inherited while stdout stays piped for the port.
		portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalMach.java", "0",
				taxas.getPath(), "usuario", "senha").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the child prints its chosen port as its first output line.
		porta = Integer.parseInt(new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine().trim());
	}

	@AfterClass
	public static void encerraPortal() {
		portal.destroy();
	}

	private static String busca(String senha, String dataInicial, String dataFinal, String moedaReferencia) {
		return HttpClienteMach.buscaMoeda("127.0.0.1", porta, "usuario", senha, dataInicial, dataFinal, moedaReferencia, "BRL");
	}

	@Test
	public void devolveOSegundoValorDaTaxaMaisRecenteDoPeriodo() {
		// The period 2025-01-10 to 2025-02-10 overlaps the January and February rows, while March
		// starts later. Newest first puts February on top, and its second value is 5.40.
		assertEquals("5.40", busca("senha", "2025-01-10", "2025-02-10", "USD"));
	}

	@Test
	public void regrasDaConsulta() {
		assertEquals("ERRO:Falha na autenticação", busca("errada", "2025-01-10", "2025-02-10", "USD"));
		assertEquals("datas vazias consultam hoje", "6.15", busca("senha", "", null, "EUR"));
		assertEquals("primeiro valor vazio", "7.25", busca("senha", "2025-01-01", "2025-01-31", "GBP"));
		String semTaxas = busca("senha", "2025-01-01", "2025-01-31", "JPY");
		assertTrue(semTaxas, semTaxas.startsWith("ERRO:"));
	}
}
