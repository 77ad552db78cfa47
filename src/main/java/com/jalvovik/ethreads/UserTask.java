package com.jalvovik.ethreads;

import android.os.AsyncTask;

/**
 * The screens' background task: runs doInBackground off the UI thread and hands the result to
 * onPostExecute on it. It is android.os.AsyncTask under the app's own name.
 */
public abstract class UserTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
