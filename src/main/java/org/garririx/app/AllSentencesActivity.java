/*
 * Shows every sentence of one recording session as a five-column grid of tiles, lets the user
 * filter them, and hands the chosen sentence index back to the caller as the activity result. The
 * session id comes from the launching intent. reload loads the session on the worker thread. Back
 * on the UI thread it stores the session, rewrites the summary header, queues the session for
 * automatic word checks and rebuilds the visible list. Tiles use zero-based indices, while
 * session.records is keyed by the one-based sentence number as a string. While the activity is
 * started, a check-listener triggers a metadata-only reload for this session.
 */
package org.garririx.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class AllSentencesActivity extends StudioActivity {
    private String id;
    private SessionStore store;
    private SessionStore.Session session;
    private GridView grid;
    private TextView identity, totals, checking, legend;
    private GridLayout counts; private Spinner filter; private BaseAdapter adapter;
    /**
     * loading and dirty merge reload requests. A request that arrives while a load runs only sets
     * dirty, and the finished load then starts one more metadata reload, so only one load runs at
     * a time.
     */
    private boolean loading, dirty;
    /**
     * Zero-based indices of the sentences that pass the current filter, in order. Adapter
     * positions index into this list, and the item ids are the indices themselves, which is why
     * hasStableIds returns true.
     */
    private final java.util.ArrayList<Integer> visible = new java.util.ArrayList<>();
    /**
     * Events for other session ids are ignored.
     */
    private final AutomaticWordChecks.Listener listener=(sessionId,index)->{
        if(sessionId.equals(id)&&!stopped) reload(false);
    };

    @Override public void onCreate(Bundle save){
        // The first load uses scanForReview; later reloads read only metadata.
        super.onCreate(save); id=getIntent().getStringExtra("session_id");
        store=new SessionStore(this); layout(); reload(true);
    }

    /**
     * The listener is added here and removed in onStop, so check events cause reloads only while
     * the activity is started.
     */
    @Override protected void onStart(){super.onStart(); AutomaticWordChecks.get(this).add(listener);}
    @Override protected void onStop(){AutomaticWordChecks.get(this).remove(listener);super.onStop();}

    private void layout(){
        colors=AppAppearance.apply(this); LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(colors.bg);
        // Pads the root by the system window insets so the content clears the status and
        // navigation bars.
        r.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),
            i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(dp(16),dp(6),dp(16),dp(6));
        // Width 0 with weight 1 gives the title all the space left over after the Back button.
        top.addView(text(t("All sentences","Todas las frases"),21,true),new LinearLayout.LayoutParams(0,-2,1));
        top.addView(button(t("Back","Volver"),false,this::finish));r.addView(top);
        LinearLayout sum=new LinearLayout(this);sum.setOrientation(LinearLayout.VERTICAL);sum.setPadding(dp(16),0,dp(16),dp(6));r.addView(sum);
        identity=text(t("Opening sentences…","Abriendo frases…"),17,true);add(sum,identity);
        totals=text("",15,true);add(sum,totals);
        checking=text("",12,false);add(sum,checking);counts=new GridLayout(this);counts.setColumnCount(2);add(sum,counts);
        legend=text(t("White: unrecorded · Green: no detected issues\nAmber: warnings · …: checking",
            "Blanco: sin grabar · Verde: sin avisos detectados\nÁmbar: avisos · …: comprobando"),11,false);add(sum,legend);
        filter=new Spinner(this);filter.setContentDescription(t("Filter sentences","Filtrar frases"));
        filter.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{t("All sentences","Todas las frases"),
            t("With warnings","Con avisos"),t("Not recorded","Sin grabar"),t("Checking","Comprobando")}));
        // Changing the filter only rebuilds the tile list from the loaded session and does not
        // reload it.
        sum.addView(filter,new LinearLayout.LayoutParams(-1,dp(44)));filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(AdapterView<?> p,View v,int i,long d){refreshTiles();}
            @Override public void onNothingSelected(AdapterView<?> p){}});
        grid=new GridView(this);grid.setNumColumns(5);grid.setHorizontalSpacing(dp(6));grid.setVerticalSpacing(dp(6));
        grid.setPadding(dp(16),dp(4),dp(16),dp(8));grid.setClipToPadding(false);grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        r.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
        adapter=new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int i){return visible.get(i);}
            public long getItemId(int i){return visible.get(i);}public boolean hasStableIds(){return true;}
            // Each tile shows the sentence number and then one of two things. With no issues it
            // shows a status mark: "—" unrecorded, "…" checking, or "✓". With issues it shows the
            // distinct short issue labels.
            @Override public android.view.View getView(int i,android.view.View old,android.view.ViewGroup p){int n=visible.get(i);
                JSONObject rec=session.records.optJSONObject(String.valueOf(n+1));
                java.util.List<ReviewFlags.Issue> issues=ReviewFlags.issues(AllSentencesActivity.this,rec,false);
                boolean pending=AutomaticWordChecks.state(AllSentencesActivity.this,rec).equals("checking");
                TextView tv=old instanceof TextView?(TextView)old:text("",13,true);tv.setTextSize(13);tv.setGravity(Gravity.CENTER);
                tv.setPadding(dp(2),dp(3),dp(2),dp(3));StringBuilder label=new StringBuilder();label.append(n+1);
                if(issues.isEmpty()){label.append('\n').append(rec==null?"—":pending?"…":"✓");}else{
                    java.util.Set<String> labels=new java.util.LinkedHashSet<>();for(ReviewFlags.Issue s:issues)labels.add(SentenceSummary.shortLabel(AllSentencesActivity.this,s.code));
                    // The check fires on the third label, so at most two labels are printed. For
                    // example, issues giving labels A, B, C, A form the set {A, B, C}, which shows
                    // A and B followed by " +1".
                    int shown=0;for(String lbl:labels){if(shown++==2)break;label.append('\n').append(lbl);}
                    if(labels.size()>2)label.append(" +").append(labels.size()-2);if(pending)label.append(" …");
                }
                // Warnings take priority. Otherwise a recorded record that is not being checked
                // gets the accent colours, and anything else gets plain ink on surface.
                tv.setText(label);tv.setTextColor(!issues.isEmpty()?colors.warningInk:rec!=null&&!pending?colors.accent:colors.ink);
                tv.setBackground(shape(!issues.isEmpty()?colors.warningBg:rec!=null&&!pending?colors.pale:colors.surface));
                tv.setLayoutParams(new AbsListView.LayoutParams(-1,dp(76)));
                tv.setContentDescription(t("Sentence ","Frase ")+(n+1)+", "+(rec==null?t("not recorded","sin grabar")
                    :pending?t("checking","comprobando"):t("saved","guardada"))+". "+ReviewFlags.summary(AllSentencesActivity.this,rec));return tv;}};
        // The tapped grid position is mapped through visible to the real sentence index.
        grid.setAdapter(adapter);grid.setOnItemClickListener((p,v,i,d)->open(visible.get(i)));
        LinearLayout bottom=new LinearLayout(this);bottom.setPadding(dp(16),dp(6),dp(16),dp(8));bottom.addView(button(t("Next unrecorded","Siguiente sin grabar"),false,()->{
            // The search starts just after session.index and wraps around, so the current sentence
            // is checked last. With size 10 and index 8 it checks 9, 0, 1 … 8. An empty session
            // skips the loop and shows the all-saved alert.
            if(session==null)return;for(int n=1;n<=session.size();n++){int candidate=(session.index+n)%session.size();
                if(!session.saved(candidate)){open(candidate);return;}}alert(t("All sentences saved","Todas las frases guardadas"),
                t("Choose any tile to listen or rerecord.","Elige una casilla para escuchar o repetir."));
        }),new LinearLayout.LayoutParams(-1,-2));r.addView(bottom);setContentView(r);
    }

    private void open(int n){
        // Sentences outside the allowed index require rerecording the first required one.
        if(session==null)return;if(n!=ReviewFlags.allowedIndex(session,n)){int locked=ReviewFlags.firstRequired(session);
            alert(t("Rerecord required","Es necesario volver a grabar"),ReviewFlags.requiredMessage(this,
                session.records.optJSONObject(String.valueOf(locked+1))));return;}
        setResult(RESULT_OK,new Intent().putExtra("session_id",id).putExtra("sentence",n));finish();
    }
    private void reload(boolean scan){
        if(loading){dirty=true;return;}loading=true;worker.execute(()->{
            try{SessionStore.Session s=scan?store.scanForReview(id):store.metadata(id);post(()->{loading=false;session=s;
                // The checker is queued only after the UI shows the new session, and a pending
                // dirty request then starts a metadata reload. A failure still clears loading, so
                // later reloads are not blocked.
                update();AutomaticWordChecks.get(this).enqueue(s);if(dirty){dirty=false;reload(false);}});}catch(Exception e){post(()->{loading=false;failure(e);});}});
    }
    private void update(){SentenceSummary s=new SentenceSummary(this,session);identity.setText(session.name+" · "+session.textId);
        totals.setText(s.saved+"/"+session.size()+t(" recorded · "," grabadas · ")+s.clear+t(" with no detected issues"," sin avisos detectados"));
        checking.setText(s.checking>0?s.checking+t(" checking… You can keep recording."," comprobando… Puedes seguir grabando."):
            t(AutomaticWordChecks.enabled(this)?"Warnings can overlap; listen before deciding.":"Automatic content warnings are switched off.",
            AutomaticWordChecks.enabled(this)?"Los avisos pueden coincidir; escucha antes de decidir.":"Los avisos automáticos de contenido están desactivados."));
        // Only issue groups with a non-zero count get a cell. Width 0 with column weight 1 makes
        // the two columns share the width evenly.
        counts.removeAllViews();for(String g:SentenceSummary.GROUPS)if(s.counts.get(g)!=0){TextView x=text(s.counts.get(g)+" · "+SentenceSummary.label(this,g),12,false);
            x.setTextColor(colors.warningInk);x.setPadding(0,dp(3),dp(5),dp(3));GridLayout.LayoutParams lp=new GridLayout.LayoutParams();
            lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);lp.width=0;counts.addView(x,lp);}refreshTiles();}
    private void refreshTiles(){
        // Returns early when the spinner fires before the first load completes or before the
        // adapter exists.
        if(session==null||adapter==null)return;visible.clear();
        int mode=filter.getSelectedItemPosition();
        for(int i=0;i<session.size();i++){
            JSONObject rec=session.records.optJSONObject(String.valueOf(i+1));
            // Filter positions match the spinner entries: 0 all, 1 recorded with issues, 2
            // unrecorded, 3 still checking. Mode 3 passes rec even when it is null.
            if(mode==0||(mode==1&&rec!=null&&!ReviewFlags.issues(this,rec,false).isEmpty())||(mode==2&&rec==null)||
                (mode==3&&AutomaticWordChecks.state(this,rec).equals("checking")))visible.add(i);
        }
        adapter.notifyDataSetChanged();
    }
}
