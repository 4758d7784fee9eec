/*
 * Runs one HTTP request off the caller's thread and reports back through a Handler. run sends
 * message 0 when it starts, then either message 2 (the body text with ";" after each line, or a
 * decoded Bitmap for method 4) or message 1 carrying the exception, and finally removes itself
 * from RequestQueue. start is the only entry shown, and it always configures a GET.
 */
package org.dk.blackjack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public final class HttpRequest implements Runnable {
    private HttpClient client;
    private Handler handler;
    private int method;
    private String url, body;

    /**
     * Uses a Handler bound to the looper of the thread calling this constructor.
     */
    public HttpRequest() {
        this (new Handler());
    }

    public HttpRequest(Handler handler) {
        this.handler=handler;
    }

    //read http response and dump to handler
    private void readBody(HttpEntity result) throws IOException {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(result.getContent()));
        String s = "", inputLine = "";
        while ((inputLine = buffer.readLine()) != null) s+=inputLine+";";
        Message message = Message.obtain(handler, 2, s);
        this.handler.sendMessage(message);
    }

    //queue http request
    public final void start(String url) {
        // Resets to GET with no body before adding this request to the shared RequestQueue.
        this.method=0;
        this.url=url;
        this.body=null;
        RequestQueue.getInstance().add(this);
    }

    //send http request method 0:GET,1:POST,2:PUT,3:DELETE,4:IMG
    @Override
    public final void run() {
        this.handler.sendMessage(Message.obtain(handler, 0));
        this.client = new DefaultHttpClient();
        // Each socket read waits at most 25 seconds before failing into the catch.
        HttpConnectionParams.setSoTimeout(this.client.getParams(), 25000);
        try {
            HttpResponse response = null;
            switch (this.method) {
                case 0:
                    response = this.client.execute(new HttpGet(url));
                    break;
                case 1:
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new StringEntity(body));
                    response = client.execute(post);
                    break;
                case 2:
                    HttpPut put = new HttpPut(url);
                    put.setEntity(new StringEntity(body));
                    response = client.execute(put);
                    break;
                case 3:
                    response = client.execute(new HttpDelete(url));
                    break;
                // Image requests send their bitmap here and skip readBody, which the method check
                // below enforces.
                case 4:
                    response = client.execute(new HttpGet(this.url));
                    HttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
                    InputStream instream = bufferedEntity.getContent();
                    Bitmap bitmap = BitmapFactory.decodeStream(instream);
                    Message message = Message.obtain(handler, 2, bitmap);
                    this.handler.sendMessage(message);
                    break;
            }
            if (this.method < 4) {
                readBody(response.getEntity());
            }
        } catch (Exception e) {
            this.handler.sendMessage(Message.obtain(handler, 1, e));
        }
        RequestQueue.getInstance().remove(this);
    }
}
