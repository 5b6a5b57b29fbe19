/*
 * Lets the user pick recording sessions and turn them into a daily Excel workbook, then share it,
 * save a copy or preview it. Sessions are loaded through worker, and the result is applied through
 * post, before the checklist is drawn with today's finished sessions preselected. Checkbox changes
 * edit the shared chosen set. prepare validates that set and may ask for confirmation before
 * export runs. export snapshots the ids, reloads each session, writes the workbook with a rotating
 * pastel theme kept in preferences, and reads it back for the preview. busy blocks a second export
 * while one runs, and exported keeps the last file for the save-a-copy picker result.
 */
package org.garririx.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class DailyExportActivity extends StudioActivity {
    /**
     * Session ids in the order they were added; the set ignores duplicate checks of the same id.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    private List<SessionStore.Session> sessions = new ArrayList<>();
    /**
     * Last workbook written successfully; the save-a-copy result copies only when this is
     * non-null.
     */
    private File exported;
    /**
     * Set when export starts and cleared on success or failure; prepare returns at once while it
     * is set.
     */
    private boolean busy;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); page(t("Daily Excel report", "Informe diario Excel"));
        add(body, text(t("Loading sessions…", "Cargando sesiones…"), 16, false));
        // sessions is replaced and today's selection recomputed only inside the post callback, so
        // show always draws the loaded list.
        worker.execute(() -> { List<SessionStore.Session> s = new SessionStore(this).list(); post(() -> { sessions = s; selectToday(); show(); }); });
    }
    /**
     * Replaces any manual selection with every session that completedToday accepts for the current
     * time in the default time zone.
     */
    private void selectToday() { chosen.clear(); long now = System.currentTimeMillis(); for (SessionStore.Session s : sessions) if (DailyWorkbook.completedToday(s, now, TimeZone.getDefault())) chosen.add(s.id); }

    private void show() {
        page(t("Daily Excel report", "Informe diario Excel"));
        LinearLayout p = card();
        // Day, month and four-digit year separated by dots, formatted with Locale.ROOT so the
        // digits and separators do not follow the device locale.
        String date = new SimpleDateFormat("dd.MM.yyyy", java.util.Locale.ROOT).format(new Date());
        add(p, text(t("Submission date: ", "Fecha de entrega: ") + date, 19, true));
        add(p, text(t("Completed today is selected automatically. Change the selection below. All selected rows use today's date and Result = Checking.",
                "Se seleccionan las sesiones terminadas hoy. Puedes cambiar la selección. Todas las filas usan la fecha de hoy y Resultado = Checking."), 14, false));
        action(p, t("Select completed today", "Seleccionar terminadas hoy"), false, () -> { selectToday(); show(); });
        action(p, t("Clear selection", "Quitar selección"), false, () -> { chosen.clear(); show(); });
        // The label is kept in a variable so checkbox listeners can update the count without
        // rebuilding the page.
        TextView count = text(t("Selected: ", "Seleccionadas: ") + chosen.size(), 17, true); add(body, count); gap(body, 10);
        for (SessionStore.Session s : sessions) {
            LinearLayout r = card(); CheckBox c = new CheckBox(this);
            // Shows name, country_textId, then age, gender and progress as count/size; any gender
            // other than "female" is labelled Male.
            c.setText(s.name + " · " + s.country + "_" + s.textId + "\n" + s.age + " · " + t("female".equals(s.gender)?"Female":"Male", "female".equals(s.gender)?"Femenino":"Masculino") + " · " + s.count() + "/" + s.size());
            c.setTextColor(colors.ink); c.setTextSize(15); c.setMinHeight(dp(64)); c.setChecked(chosen.contains(s.id));
            // The listener edits chosen directly, and prepare and export read that set.
            c.setOnCheckedChangeListener((v,checked)->{ if(checked)chosen.add(s.id); else chosen.remove(s.id); count.setText(t("Selected: ","Seleccionadas: ")+chosen.size());});
            add(r,c);
        }
        if (sessions.isEmpty()) add(body, text(t("Create a recording session first.", "Crea primero una sesión de grabación."), 16, false));
        action(body, t("Create Excel file", "Crear archivo Excel"), true, this::prepare);
    }

    private void prepare() {
        if (busy) return;
        if (chosen.isEmpty()) { alert(t("Select sessions", "Selecciona sesiones"), t("Choose at least one session.", "Elige al menos una sesión.")); return; }
        boolean incomplete = false, outsideAges = false;
        // Only loaded sessions are checked. A session is unfinished when count differs from size;
        // ages 5 and 70 pass, while 4 or 71 set outsideAges.
        for (SessionStore.Session s : sessions) if (chosen.contains(s.id)) { incomplete |= s.count() != s.size(); outsideAges |= s.age < 5 || s.age > 70; }
        // The dialog appears only when a flag is set; Cancel keeps the selection, and Include
        // continues to export.
        if (incomplete || outsideAges) new AlertDialog.Builder(this).setTitle(t("Check selection", "Revisa la selección"))
                .setMessage((incomplete ? t("Some selected sessions are unfinished.\n", "Hay sesiones sin terminar.\n") : "") + (outsideAges ? t("Some ages are outside 5–70; their group will say Outside groups.\n", "Hay edades fuera de 5–70; su grupo será Outside groups.\n") : "") + t("Include them in the report?", "¿Incluirlas en el informe?"))
                .setNegativeButton(t("Cancel", "Cancelar"), null).setPositiveButton(t("Include", "Incluir"), (d,w)->export()).show();
        else export();
    }

    private void export() {
        // ids is a copy, so checkbox changes made after this point cannot alter the running
        // export.
        busy = true; Set<String> ids = new LinkedHashSet<>(chosen); page(t("Creating Excel…", "Creando Excel…")); add(body, new ProgressBar(this));
        worker.execute(() -> {
            try {
                // Each session is reloaded by id in selection order rather than reusing the list
                // shown on screen.
                SessionStore store=new SessionStore(this); List<SessionStore.Session> rows=new ArrayList<>(); for(String id:ids)rows.add(store.load(id));
                long now=System.currentTimeMillis(); SharedPreferences prefs=getSharedPreferences("settings",MODE_PRIVATE);
                // The next pastel is derived from the last stored theme; the new theme is saved
                // only after the write and preview read succeed, so a failed export does not
                // advance it.
                String theme=DailyWorkbook.nextPastel(prefs.getString("last_excel_color","")); File out=new File(getCacheDir(),"shares");out.mkdirs();
                // Timestamp to the second plus the first six characters of a random UUID, so two
                // exports in the same second get different names.
                File excel=new File(out,"ASR_"+new SimpleDateFormat("yyyy-MM-dd_HHmmss",java.util.Locale.ROOT).format(new Date(now))+"_"+UUID.randomUUID().toString().substring(0,6)+".xlsx");
                // The preview is read back from the written file, so it shows what was actually
                // saved.
                DailyWorkbook.write(excel,rows,now,TimeZone.getDefault(),theme); ExcelPreview.Sheet preview=ExcelPreview.Sheet.read(excel); prefs.edit().putString("last_excel_color",theme).apply();
                post(() -> { busy=false; exported=excel; page(t("Excel ready","Excel listo")); LinearLayout p=card();
                    add(p,text(rows.size()+t(" sessions included"," sesiones incluidas"),22,true)); add(p,text(excel.getName(),14,false));
                    action(p,t("Share Excel","Compartir Excel"),true,()->share(excel,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
                    // Request code 51 is the one onActivityResult matches before copying exported
                    // to the picked location.
                    action(p,t("Save a copy","Guardar una copia"),false,()->startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").addCategory(android.content.Intent.CATEGORY_OPENABLE).putExtra(android.content.Intent.EXTRA_TITLE,excel.getName()),51));
                    action(p,t("Change selection","Cambiar selección"),false,this::show);
                    showPreview(preview);
                });
            } catch(Exception e){ post(()->{busy=false;show();failure(e);}); }
        });
    }

    private void showPreview(ExcelPreview.Sheet sheet) {
        LinearLayout p=card(); add(p,text(t("Excel preview","Vista previa de Excel"),18,true));
        add(p,text(t("Pinch to zoom · Drag to move · Double-tap to fit","Pellizca para ampliar · Arrastra para moverte · Doble toque para ajustar"),12,false)); gap(p,8);
        // Full width (-1) and a fixed 300 dp height inside the card.
        ExcelPreview preview=new ExcelPreview(this,sheet); p.addView(preview,new LinearLayout.LayoutParams(-1,dp(300)));
        action(p,t("Full screen","Pantalla completa"),false,()->fullPreview(sheet));
    }
    private void fullPreview(ExcelPreview.Sheet sheet) {
        Dialog d=new Dialog(this); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(colors.bg); root.setPadding(dp(12),dp(12),dp(12),dp(12));
        // Height 0 with weight 1 lets the preview fill the space between the close button and the
        // zoom controls.
        add(root,button(t("Close preview","Cerrar vista previa"),false,d::dismiss)); ExcelPreview preview=new ExcelPreview(this,sheet); root.addView(preview,new LinearLayout.LayoutParams(-1,0,1));
        // The minus button halves and the plus button doubles the zoom about the view centre;
        // weight 1 on each button gives all three equal widths.
        LinearLayout controls=new LinearLayout(this); for(Button b:new Button[]{button("−",false,()->preview.zoom(.5f,preview.getWidth()/2f,preview.getHeight()/2f)),button(t("Fit","Ajustar"),false,preview::fit),button("+",false,()->preview.zoom(2,preview.getWidth()/2f,preview.getHeight()/2f))}) controls.addView(b,new LinearLayout.LayoutParams(0,-2,1)); add(root,controls);
        // The layout is set after show so the dialog window fills the screen.
        d.setContentView(root); d.show(); d.getWindow().setLayout(-1,-1);
    }

    // Request 51 is the "Save a copy" document picker; copies the exported file to the chosen location.
    @Override protected void onActivityResult(int request,int result,android.content.Intent data){super.onActivityResult(request,result,data); if(request==51&&result==RESULT_OK&&data!=null&&data.getData()!=null&&exported!=null){Uri uri=data.getData(); File output=exported; worker.execute(()->{try(java.io.InputStream in=new FileInputStream(output);java.io.OutputStream os=getContentResolver().openOutputStream(uri,"wt")){if(os==null)throw new java.io.IOException("Cannot write this file.");byte[]b=new byte[32768];for(int n;(n=in.read(b))!=-1;)os.write(b,0,n);post(()->alert(t("Saved","Guardado"),output.getName()));}catch(Exception e){post(()->failure(e));}});}}
}
