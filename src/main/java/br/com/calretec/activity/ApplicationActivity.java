package br.com.calretec.activity;

/**
 * An application activity as kept in the activity cache (JSON through Gson).
 */
public class ApplicationActivity {
}
