/*
 * Stand-in (dublê) do portal de cotações https://my.mach.com e do proxy HTTP à sua frente, para
 * rodar HttpClienteMach.buscaMoeda nesta máquina; não é o portal real.
 * Uso: java stubs/PortalMach.java PORTA TAXAS USUARIO SENHA (PORTA 0 escolhe uma porta livre).
 * TAXAS: arquivo texto, uma taxa por linha: referencia;destino;inicio;fim;valor1;valor2
 * O certificado é stubs/portal.p12 (CN=my.mach.com), lido da raiz do projeto.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PortalMach {
	static final String CONSULTA = "/portal/server.pt/gateway/PTARGS_0_0_308_200_0_43/http%3B"
								 + "/dwhapp%3B7007/rms/plumtree/action/ERVListAction.do";
	static final String PAGINA_LOGIN = "<html><body><form method=\"post\" action=\"/portal/server.pt\">"
									 + "<input name=\"in_tx_username\"><input name=\"in_pw_userpass\"></form></body></html>";
	static final char[] SENHA_CERTIFICADO = "portalmach".toCharArray();

	static final List<String[]> taxas = new ArrayList<String[]>();
	static final Set<String> sessoes = Collections.synchronizedSet(new HashSet<String>());
	static String usuario, senha;

	public static void main(String[] args) throws Exception {
		for (String linha : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			if (!linha.trim().isEmpty()) {
				taxas.add(linha.trim().split(";", -1));
			}
		}
		usuario = args[2];
		senha = args[3];
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/portal.p12")) {
			chaves.load(in, SENHA_CERTIFICADO);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(chaves, SENHA_CERTIFICADO);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println(servidor.getLocalPort());
		System.out.flush();
		while (true) {
			Socket conexao = servidor.accept();
			new Thread(() -> atende(conexao, ssl.getSocketFactory())).start();
		}
	}

	// Proxy: aceita o CONNECT, abre o túnel TLS como servidor e atende os pedidos até o cliente fechar.
	static void atende(Socket conexao, SSLSocketFactory fabrica) {
		try (conexao) {
			InputStream in = conexao.getInputStream();
			OutputStream out = conexao.getOutputStream();
			leLinha(in);//O pedido do cliente é sempre CONNECT my.mach.com:443
			leCabecalhos(in);
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// An HTTP proxy answering CONNECT opens a connection to the named host and relays
			// bytes. This one ignores the target and ends TLS itself with its own certificate, so
			// requests never leave the process.
			SSLSocket tunel = (SSLSocket) fabrica.createSocket(conexao, null, true);
			in = new BufferedInputStream(tunel.getInputStream());
			out = tunel.getOutputStream();
			String linha;
			while ((linha = leLinha(in)) != null && !linha.isEmpty()) {
				String[] pedido = linha.split(" ");
				Map<String, String> cabecalhos = leCabecalhos(in);
				if ("100-continue".equalsIgnoreCase(cabecalhos.get("expect"))) {//O cliente espera este aviso antes de mandar o corpo
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				// Only Content-Length is read. A request body sent with chunked transfer encoding,
				// which HTTP servers accept, is taken here as empty.
				int tamanho = Integer.parseInt(cabecalhos.getOrDefault("content-length", "0"));
				Map<String, String> campos = formulario(new String(in.readNBytes(tamanho), StandardCharsets.UTF_8));
				String cookie = cabecalhos.getOrDefault("cookie", "");
				if (pedido[0].equals("POST") && pedido[1].equals("/portal/server.pt")) {
					if (usuario.equals(campos.get("in_tx_username")) && senha.equals(campos.get("in_pw_userpass"))) {
						String sessao = UUID.randomUUID().toString();
						sessoes.add(sessao);
						responde(out, "302 Moved Temporarily", "Location: https://my.mach.com/portal/server.pt?open=home\r\n"
								+ "Set-Cookie: PTSESSION=" + sessao + "; Path=/\r\n", "");
					} else {
						responde(out, "200 OK", "", PAGINA_LOGIN);
					}
				} else if (pedido[0].equals("POST") && pedido[1].equals(CONSULTA)) {
					boolean autenticado = cookie.startsWith("PTSESSION=") && sessoes.contains(cookie.substring(10).split(";")[0]);
					responde(out, "200 OK", "", autenticado ? consulta(campos) : PAGINA_LOGIN);
				} else {
					responde(out, "404 Not Found", "", "");
				}
			}
		} catch (IOException e) {
			System.err.println("PortalMach: " + e);
		}
	}

	// Taxas do par cujo período cruza [fromDate, toDate], da mais recente para a mais antiga.
	static String consulta(Map<String, String> campos) {
		LocalDate de = LocalDate.parse(campos.get("fromDate")), ate = LocalDate.parse(campos.get("toDate"));
		List<String[]> achadas = new ArrayList<String[]>();
		for (String[] t : taxas) {
			if (t[0].equals(campos.get("referenceCurrency")) && t[1].equals(campos.get("targetCurrency"))
					&& !LocalDate.parse(t[2]).isAfter(ate) && !LocalDate.parse(t[3]).isBefore(de)) {
				achadas.add(t);
			}
		}
		achadas.sort(Comparator.comparing((String[] t) -> LocalDate.parse(t[2])).reversed());
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		for (String[] t : achadas) {
			html.append("<tr align=\"center\" class=\"listItemTwoBg\"><td>").append(t[3]).append("</td><td>").append(t[4])
				.append("</td><td>").append(t[5]).append("</td><td>").append(t[2]).append("</td></tr>\n");
		}
		return html.append("</table></body></html>").toString();
	}

	static Map<String, String> formulario(String corpo) {
		Map<String, String> campos = new HashMap<String, String>();
		for (String par : corpo.split("&")) {
			int p = par.indexOf('=');
			if (p > 0) {
				campos.put(URLDecoder.decode(par.substring(0, p), StandardCharsets.UTF_8),
						URLDecoder.decode(par.substring(p + 1), StandardCharsets.UTF_8));
			}
		}
		return campos;
	}

	static Map<String, String> leCabecalhos(InputStream in) throws IOException {
		Map<String, String> cabecalhos = new HashMap<String, String>();
		String linha;
		while ((linha = leLinha(in)) != null && !linha.isEmpty()) {
			int p = linha.indexOf(':');
			cabecalhos.put(linha.substring(0, p).trim().toLowerCase(), linha.substring(p + 1).trim());
		}
		return cabecalhos;
	}

	// Lê byte a byte, para não consumir do socket nada além da linha (o TLS vem depois do CONNECT).
	static String leLinha(InputStream in) throws IOException {
		ByteArrayOutputStream linha = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				linha.write(b);
			}
		}
		return b == -1 && linha.size() == 0 ? null : linha.toString(StandardCharsets.ISO_8859_1);
	}

	static void responde(OutputStream out, String status, String cabecalhos, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\n" + cabecalhos + "Content-Type: text/html; charset=UTF-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}
}
