/*
 * Builds a one-column screen in code that shows whether the ROM folder under the app's files is
 * complete, lets the user pick a zip to import, and takes the TV's address and port. A picked zip
 * comes back through onActivityResult, which starts a background thread that runs RomBuilder.build
 * into that folder. Progress and the final message are posted back to the status line on the UI
 * thread. The PAD button swaps the whole screen for a PadView aimed at the typed address, and
 * onDestroy stops that pad if one was opened.
 */
package org.solvibex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

/**
 * Avvio dell'app: stato della ROM, importazione dello zip e apertura del pad
 * verso l'indirizzo e la porta della TV.
 */
public class MainActivity extends Activity
{
    /**
     * Request code that onActivityResult checks, so results of any other request are ignored.
     */
    private static final int PICK_ZIP = 1;
    /**
     * Used both as the start-up text for a complete ROM and as the final status after a successful
     * import.
     */
    private static final String READY = "ROM pronta: nessuna importazione necessaria";

    /**
     * Set once in onCreate to files/rom; both the completeness check and the import write to this
     * folder.
     */
    private File romDir;
    private TextView status;
    private EditText hostField, portField;
    /**
     * Stays null until openPad accepts an address; onDestroy relies on that to decide whether to
     * stop it.
     */
    private PadView pad;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        romDir = new File(getFilesDir(), "rom");

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px on every side.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        col.setPadding(margin, margin, margin, margin);

        status = new TextView(this);
        // Checked only at creation; after that, only show() changes this text.
        status.setText(RomBuilder.isComplete(romDir) ? READY : "ROM mancante: importa lo zip del set");
        col.addView(status);

        Button imp = new Button(this);
        imp.setText("IMPORTA ROM");
        imp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The document picker's result returns to onActivityResult tagged with PICK_ZIP.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/zip");
                startActivityForResult(i, PICK_ZIP);
            }
        });
        col.addView(imp);

        hostField = new EditText(this);
        hostField.setHint("Indirizzo della TV");
        col.addView(hostField);
        portField = new EditText(this);
        portField.setHint("Porta");
        portField.setInputType(InputType.TYPE_CLASS_NUMBER);
        col.addView(portField);

        Button go = new Button(this);
        go.setText("PAD");
        go.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { openPad(); }
        });
        col.addView(go);

        setContentView(col);
    }

    private void openPad()
    {
        String host = hostField.getText().toString().trim();
        int port;
        // An empty or non-numeric port makes parseInt throw, so the port becomes -1 and the check
        // below rejects it. Only negative values are refused here.
        try { port = Integer.parseInt(portField.getText().toString().trim()); }
        catch (NumberFormatException e) { port = -1; }
        if (host.isEmpty() || port < 0)
        {
            Toast.makeText(this, "Scrivi indirizzo e porta della TV", Toast.LENGTH_SHORT).show();
            return;
        }
        // The pad replaces the whole content view, so the form fields are no longer on screen.
        pad = new PadView(this, host, port);
        setContentView(pad);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data)
    {
        // Returns early on another request code, a cancelled pick or a result without a URI.
        if (req != PICK_ZIP || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        status.setText("Importazione della ROM…");
        // Reading the zip and writing the region files happens on this thread, so the UI thread is
        // not blocked.
        new Thread(new Runnable() { public void run() { importRom(uri); } }, "rom-build").start();
    }

    /* gira fuori dal thread della UI */
    private void importRom(Uri uri)
    {
        // Stays READY unless opening the stream or building throws, so a clean import ends with
        // the same text as a ready start.
        String msg = READY;
        // try-with-resources closes the picked stream whether build succeeds or throws.
        try (InputStream in = getContentResolver().openInputStream(uri))
        {
            RomBuilder.build(in, romDir, new RomBuilder.Progress()
            {
                public void onProgress(String what, int done, int total)
                {
                    // Runs on the import thread, so it goes through show(); for the test set the
                    // first step reads "Importazione: crom 0/41".
                    show("Importazione: " + what + " " + done + "/" + total);
                }
            });
        }
        catch (Exception e) { msg = "Importazione non riuscita: " + e.getMessage(); }
        show(msg);
    }

    private void show(final String s)
    {
        // Views may be changed only on the UI thread; this queues the update there, whichever
        // thread calls.
        runOnUiThread(new Runnable() { public void run() { status.setText(s); } });
    }

    @Override
    protected void onDestroy()
    {
        // A pad exists only if openPad succeeded, hence the null check.
        if (pad != null) pad.stop();
        super.onDestroy();
    }
}
