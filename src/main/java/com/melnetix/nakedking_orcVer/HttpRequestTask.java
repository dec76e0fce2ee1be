/*
 * Sends one HTTP request to the game server on a background thread. The static GameView.mode picks
 * the URL, whether a body is posted, and how the reply is stored. Plain text replies go into
 * GameView.currentText. For one mode the reply is a number put into MMain.serverNumber. The method
 * always returns GameView.currentText, so after a failure callers see the previous text.
 * GameView.mode is read many times during the request and should stay fixed until it ends.
 */
package com.melnetix.nakedking_orcVer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask{
	final MyGame game;
	public HttpRequestTask(MyGame game) {
		this.game = game;
	}

	protected String sendRequest(String... queryParams) {
		StringBuilder sb = new StringBuilder();
		// The base URL can be overridden with the gameserver.base system property; modes 17 to 19
		// ignore it and use fixed endpoints.
		String target = System.getProperty("gameserver.base", "http://game-server.example/NakedKing2/");
		if (GameView.mode == 17) 
			target = "https://dev-server.example:21050/GameGetDAccountDfcry"; 
		else if (GameView.mode == 18)
			target = "http://dev-server.example:21040/DFLGame/";
		else if (GameView.mode == 19)
			target = "https://dev-server.example:21050/GameRBUPDDfcry";

		else if(GameView.mode == 4 || (GameView.mode == 9)) target += GameData.pageNames[GameView.mode];
		else if (GameView.mode == 3) {
			// The version page is chosen by the device language.
			if (MMain.isKorean)
				target += new String("version2.html");
			else
				target += new String("version2e.html"); 
		}
		else {
			// only the generic pages take query parameters
			target += GameData.pageNames[GameView.mode];
			// Called outside the try, so queryParams needs at least three entries. Null entries
			// are skipped and values are appended unencoded, e.g. ("a=1", null, "c=3") gives
			// page?a=1&c=3.
			if (queryParams[0] != null) { target += "?"; target += queryParams[0]; }
			if (queryParams[1] != null) { target += "&"; target += queryParams[1]; }
			if (queryParams[2] != null) { target += "&"; target += queryParams[2]; }
		}
		try {
			URL url = new URL(target);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			if (null != urlConnection) {
				// For modes 7 and 12, setDoOutput makes HttpURLConnection send the game's query
				// body as a POST.
				if (GameView.mode == 7 || GameView.mode == 12) {
					urlConnection.setDoOutput(true);
					OutputStream os = urlConnection.getOutputStream();
					byte [] postedContents = game.buildQueryBody();
					os.write(postedContents);
					os.close();
				}
				else if (GameView.mode == 17 || GameView.mode == 18 || GameView.mode == 19) {
					// Modes 17 to 19 post the game's encoded payload as JSON, with 10-second
					// connect and read timeouts.
					urlConnection.setDoOutput(true); 
					urlConnection.setDoInput(true);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					OutputStream os = urlConnection.getOutputStream();
					byte [] encodedPayload = game.buildEncodedPayload();
					os.write(encodedPayload);
					os.flush();
					os.close();
				}
				else {
					// All other modes are plain GETs, with a connect timeout but no read timeout.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setUseCaches(false);
				}
				// getResponseCode sends the request and waits for the server's status.
				int responseCode = urlConnection.getResponseCode(); 
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					// These page modes keep line breaks; the modes below join lines without
					// separators or keep only the first line.
					if (GameView.mode == 4 || GameView.mode == 3 || GameView.mode == 9) {
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line + '\n');
						}
						GameView.currentText = sb.toString().trim();
					}
					else {
						String line = null;
						if (GameView.mode == 14) {
							while ((line = br.readLine()) != null) {
								// Each line overwrites serverNumber, so the last line wins;
								// non-numeric text throws and is caught below.
								MMain.serverNumber = Integer.parseInt(line);
							}
						}
						else if(GameView.mode == 2 || GameView.mode == 8 || GameView.mode == 13 || GameView.mode == 10){ while ((line = br.readLine()) != null) { sb.append(line); } GameView.currentText = sb.toString().trim(); }
						else if (GameView.mode == 17 || GameView.mode == 18 || GameView.mode ==19) {
							line = br.readLine();
						}
						else GameView.currentText = sb.append(br.readLine()).toString().trim();
					}
					br.close();
				}
				else {
					// On a non-200 status currentText is left unchanged.
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					String line = br.readLine();
					br.close();
				}
				urlConnection.disconnect();
			}
		}
		catch (Exception e) {System.out.println(e);}
		return GameView.currentText;
	}

	/**
	 * Runs on the worker thread; the returned text goes to AsyncTask's onPostExecute.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return sendRequest((String[]) params);
	}
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
