import br.com.peltalio.httpclient.HttpClienteMach;

/**
 * Exemplo: consulta uma cotação e imprime o resultado.
 * Argumentos: ipProxy portaProxy usuario senha dataInicial dataFinal moedaReferencia moedaDestino
 */
public class Exemplo {
	public static void main(String[] args) {
		// Needs all eight arguments in this order; a non-numeric port throws
		// NumberFormatException.
		System.out.println(HttpClienteMach.buscaMoeda(args[0], Integer.valueOf(args[1]), args[2], args[3], args[4], args[5], args[6], args[7]));
	}
}
