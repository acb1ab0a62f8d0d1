package br.com.peltalio.httpclient;

import java.io.BufferedInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Logs into the portal with the given credentials, then posts a rate query and scrapes the first
 * result row from the returned HTML. Errors come back as a string starting with "ERRO:" instead of
 * as an exception.
 */
public class HttpClienteMach {
	public static String buscaMoeda(String ipProxy, Integer portaProxy, String usuarioPortal, String senhaPortal, String dataInicial, String dataFinal, 
									String moedaReferencia, String moedaDestino) {
		DefaultHttpClient httpclient = null;//Instância principal do cliente
		try {
			httpclient = new DefaultHttpClient();//Instância principal do cliente
			if(ipProxy != null) {//Se foi configurado um proxy...
				HttpHost proxy = new HttpHost(ipProxy,portaProxy);//Instância do proxy
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);//Define o proxy no cliente
			}
			HttpPost httpost = new HttpPost("https://my.mach.com/portal/server.pt");//Instância do post de autenticação no site
            List <NameValuePair> nvps = new ArrayList <NameValuePair>();//Variável que irá guardar os parâmetros de autenticação no site
            nvps.add(new BasicNameValuePair("in_tx_username", usuarioPortal));//Parâmetro: usuário para autenticação no site
            nvps.add(new BasicNameValuePair("in_pw_userpass", senhaPortal));//Parâmetro: senha para autenticação no site
            nvps.add(new BasicNameValuePair("in_hi_space", "Login"));
            nvps.add(new BasicNameValuePair("in_hi_spaceID", "2"));
            nvps.add(new BasicNameValuePair("in_hi_control", "Login"));
            nvps.add(new BasicNameValuePair("in_hi_dologin", "true"));
            httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));//Associa a variável ao objeto setEntity. 
			HttpResponse response = httpclient.execute(httpost);//Executa o post no objeto HttpResponse e passa o conteúdo para a variável response.
			HttpEntity entity = response.getEntity();//Recebe o conteúdo da resposta do post.
			if (entity != null) {//Se recebeu dados do post...
	            // The login body must be consumed so the connection is released before the same
	            // client runs the second post.
	            entity.consumeContent();//Consome a resposta do post.
	        }
			// Success is recognised only by this exact status line text, so a 302 sent as HTTP/1.0
			// or with another reason phrase counts as a failed login.
			if(response.getStatusLine().toString().equals("HTTP/1.1 302 Moved Temporarily")) {//Se autenticou ok...
				HttpPost httpost2 = new HttpPost("https://my.mach.com/portal/server.pt/gateway/PTARGS_0_0_308_200_0_43/http%3B"//Instância do post de consulta das cotações
											   + "/dwhapp%3B7007/rms/plumtree/action/ERVListAction.do");
				// If either date is missing, both are set to today, so a one-sided range is never
				// sent.
				if(dataInicial == null || "".equals(dataInicial) || dataFinal == null || "".equals(dataFinal)){
					dataInicial = dataFinal = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
				}
				List <NameValuePair> nvpERV = new ArrayList <NameValuePair>();//Variável que irá guardar os parâmetros de busca de dados no pregão
				nvpERV.add(new BasicNameValuePair("referenceCurrency", moedaReferencia));//Parâmetro: moeda de referência da consulta
				nvpERV.add(new BasicNameValuePair("targetCurrency", moedaDestino));//Parâmetro: moeda alvo da consulta
				nvpERV.add(new BasicNameValuePair("fromDate", dataInicial));//Parâmetro: data inicial para consulta
				nvpERV.add(new BasicNameValuePair("toDate", dataFinal));//Parâmetro: data final para consulta
	            httpost2.setEntity(new UrlEncodedFormEntity(nvpERV, HTTP.UTF_8));//Associa a variável ao objeto setEntity.
	            response = httpclient.execute(httpost2);//Executa o post no objeto HttpResponse e passa o conteúdo para a variável response.
	            entity = response.getEntity();//Recebe o conteúdo da resposta do post.
	            BufferedInputStream bin = new BufferedInputStream(entity.getContent());
	            StringBuffer sb = new StringBuffer();
	            int b;
	            // Each byte becomes one char, so multi-byte characters in the page come out
	            // garbled; only the ASCII dates and numbers read below are relied on.
	            while((b=bin.read()) != -1) {
	            	sb.append((char) b);
	            }
	            String str = sb.toString();
	            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
	            
	            int i, f;
	            
				String dataFim = "", dataIni = "", dolarComer = "", dolarVenda = "";
	            
				//###Datas, Dólar Comercial e Dólar Turismo###//
	            
	            i = str.indexOf("<tr align=\"center\" class=\"listItemTwoBg\">");//Posição inicial do <tr class com os dados do dolar
	            f = str.indexOf("</tr>", i);//Posição final do </tr>
	            // If a tag is not found, indexOf gives -1 and adding 4 gives 3, so parsing
	            // restarts near the top of the page instead of failing at once.
	            i = str.indexOf("<td>", i) + 4;//Pega a data, recebendo o início
	            f = str.indexOf("</td>", i);//e o final da tag.
	            dataFim = str.substring(i, f).trim();
	            // The result is discarded; the call only throws if the cell is not a yyyy-MM-dd
	            // date, which sends control to the error return.
	            sf.parse(dataFim);
	            i = str.indexOf("<td>", i) + 4;//Pega o próximo valor, recebendo o início
	            f = str.indexOf("</td>", i);//e o final da tag.
	            dolarComer = str.substring(i, f).trim();
	            BigDecimal db1 = null;
	            // An empty first value becomes zero, while an empty second value makes the
	            // BigDecimal constructor throw.
	            if(dolarComer != null && !dolarComer.equals("")) {
	            	db1 = new BigDecimal(str.substring(i, f).trim());
	            }
	            else {
	            	db1 = BigDecimal.ZERO;
	            }
	            i = str.indexOf("<td>", i) + 4;//Pega o próximo valor, recebendo o início
	            f = str.indexOf("</td>", i);//e o final da tag.
	            dolarVenda = str.substring(i, f).trim();
	            BigDecimal db2 = null;
	            db2 = new BigDecimal(str.substring(i, f).trim());
	            i = str.indexOf("<td>", i) + 4;//Pega a data, recebendo o início
	            f = str.indexOf("</td>", i);//e o final da tag.
	            dataIni = str.substring(i, f).trim();
	            sf.parse(dataIni);
	            
	            sf = new SimpleDateFormat("dd/MM/yyyy");
	            
	            // Only the second value is returned; the dates and the first value are read and
	            // checked but not returned.
	            return db2.toString();
			}
			else {
				return "ERRO:Falha na autenticação";
			}
		}
		catch(Exception e) {
			return "ERRO:"+e;
		}
		finally{
			//Fecha conexão e libera os recursos
			if(httpclient!=null)
				httpclient.getConnectionManager().shutdown();
		}
	}
}
