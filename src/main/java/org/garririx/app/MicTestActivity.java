/*
 * Runs a short microphone test and shows its results live: captured samples go into a
 * MicTestAnalysis, which is drawn as a waveform or spectrum, a level meter and text readings. The
 * start button calls startTest, which checks permission, call state, audio focus and storage,
 * resets all per-test state and opens a capture. The capture's listener calls renderReadings, and
 * every renderReadings call that finds the views built ends in renderWaveform. Completion or error
 * goes through finishCapture, which clears capture, releases focus and fits the whole test on
 * screen. A non-null capture means a test is running, and stopping covers the gap between a stop
 * request and finishCapture; onStop and onDestroy cancel any running capture and pending spectrum
 * work.
 */
package org.garririx.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class MicTestActivity extends Activity {
  /**
   * Request code for the RECORD_AUDIO prompt; onRequestPermissionsResult ignores results carrying
   * any other code.
   */
  private static final int PERMISSION = 30;
  private SharedPreferences prefs;
  /**
   * stopping runs from a stop, cancel or "tail" state until finishCapture; interrupted marks a
   * test ended by cancel or error; chartPending merges redraw requests; updatingPosition mutes the
   * history slider listener while code moves it; spectral is persisted under "test_spectrum".
   */
  private boolean beforeGain=false,stopping=false,interrupted=false,foreground=false,chartPending=false,updatingPosition=false,spectral=false;
  /**
   * Gain in effect for the current or last test, fixed at startTest, so the label stays true even
   * after the slider is moved between tests.
   */
  private int usedGain=0;
  /**
   * Uptime in ms of the last spectrum request; zero lets the next request through at once.
   */
  private long lastSpectrumRequest=0;
  /**
   * Source whose spectrum is on screen; renderer callbacks compare against it by identity and drop
   * frames from an older source.
   */
  private Spectrogram.Source shownSource;
  /**
   * Non-null exactly while a test runs; the start button, graph interaction and gain slider all
   * branch on it.
   */
  private MicrophoneCapture capture;
  /**
   * Replaced in onCreate and on every startTest with one built from the currently selected capture
   * format; it is also the sample observer handed to the capture.
   */
  private AudioManager audio; MicTestAnalysis analysis=new MicTestAnalysis();

  /**
   * spectrumRefresh holds the single pending delayed redraw, or null when none is queued.
   */
  private WaveformView waveform; private Runnable spectrumRefresh; private LevelMeter meter;
  /**
   * Replaced on each startTest and closed in onDestroy, while onStop and a switch to waveform mode
   * only cancel its work.
   */
  private SpectrumRenderer spectrumRenderer=new SpectrumRenderer();
  private TextView status,elapsed,readings,peakNotice,noise,gainText,testGainText,historyText,timeZoomLabel,amplitudeZoomLabel;
  private SeekBar gain,history; private Button start,beforeButton,afterButton,waveformMode,spectrumMode,leftChannel,rightChannel,verticalLess,verticalMore,autoButton;
  /**
   * channel is 0 for left and 1 for right; the row holding its buttons is shown only for
   * two-channel formats.
   */
  private LinearLayout channelRow; private int channel=0; final FrequencyViewport frequency=new FrequencyViewport(); private GraphFullscreen fullscreen;
  /**
   * Saves the choice at once; leaving spectrum mode cancels spectrum work that would otherwise go
   * unused.
   */
  private void displayMode(boolean value){spectral=value;prefs.edit().putBoolean("test_spectrum",value).apply();if(!value)spectrumRenderer.cancel();renderWaveform();}
  /**
   * The vertical axis means frequency in spectrum mode and amplitude otherwise, so one pair of
   * buttons drives both.
   */
  private void verticalZoom(double factor){if(spectral)frequency.zoom(factor);else viewport.zoomAmplitude(factor);renderWaveform();}
  /**
   * Replaced on each startTest so a new test starts with default zoom and position.
   */
  WaveformViewport viewport=new WaveformViewport(); private final Handler main=new Handler(Looper.getMainLooper());
  /**
   * Filled from the palette in onCreate before buildUi, because shape, button and text read them
   * while the views are built.
   */
  private int LINE,SURFACE,BG,INK,MUTED,TEAL,ON_ACCENT;
  /**
   * Focus-change values below zero are losses, so any loss of focus cancels the running test; the
   * cancel is posted to the main handler so it runs on the UI thread.
   */
  private final AudioManager.OnAudioFocusChangeListener focus=change->{if(change<0)main.post(this::interrupt);};
  /**
   * dp rounds density-independent pixels to pixels; at density 2.0, dp(18) is 36.
   */
  private String t(String en,String es){return I18n.t(this,en,es);}private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  @Override public void onCreate(Bundle saved){
    // The theme is set before super.onCreate so the window is created with it.
    setTheme(new AppAppearance(this).dark?R.style.AppThemeDark:R.style.AppTheme);
    // Order matters: prefs is read by gainDb and for the spectral flag, the analysis format must
    // exist before the viewport and frequency range are set from it, and the palette must be
    // loaded before buildUi.
    super.onCreate(saved);prefs=getSharedPreferences("settings",MODE_PRIVATE);analysis=new MicTestAnalysis(CaptureFormat.selected(this));viewport.setFormat(analysis.format);frequency.setRate(analysis.format.rate);audio=(AudioManager)getSystemService(AUDIO_SERVICE);usedGain=gainDb();spectral=prefs.getBoolean("test_spectrum",false);AppAppearance palette=AppAppearance.apply(this);BG=palette.bg;INK=palette.ink;MUTED=palette.muted;TEAL=palette.accent;LINE=palette.line;SURFACE=palette.surface;ON_ACCENT=palette.onAccent;buildUi();renderReadings();
  }
  /**
   * requestSpectrum ignores calls while in the background, so a spectrum view is redrawn on
   * return.
   */
  @Override protected void onStart(){super.onStart();foreground=true;if(spectral)renderWaveform();}
  /**
   * foreground is cleared first so any redraw triggered by interrupt skips spectrum work; the
   * running test is cancelled rather than left recording in the background.
   */
  @Override protected void onStop(){foreground=false;if(fullscreen!=null)fullscreen.dismiss();interrupt();spectrumRenderer.cancel();if(spectrumRefresh!=null)main.removeCallbacks(spectrumRefresh);super.onStop();}
  /**
   * Unlike onStop, this closes the renderer outright.
   */
  @Override protected void onDestroy(){interrupt();spectrumRenderer.close();if(spectrumRefresh!=null)main.removeCallbacks(spectrumRefresh);super.onDestroy();}
  /**
   * The stored value is clamped by RecordingGain, then capped at the project maximum; a stored 30
   * with a maximum of 20 gives 20.
   */
  private int gainDb(){return Math.min(ProjectProfile.maxGain(this),RecordingGain.clampDb(prefs.getInt("recording_gain_db",0)));}
  /**
   * Rounded 18dp background; only the surface colour gets a 1dp outline, so accent-filled shapes
   * have none.
   */
  private GradientDrawable shape(int color){GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(18));if(color==SURFACE)shape.setStroke(dp(1),LINE);return shape;}
  private TextView text(String value,int sp,int color,boolean bold){TextView out=new TextView(this);out.setText(value);out.setTextColor(color);out.setTextSize(sp);out.setLineSpacing(dp(2),1);if(bold)out.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return out;}
  /**
   * full adds a child at match_parent width (-1) and wrap_content height (-2); gap adds a
   * fixed-height spacer.
   */
  private void full(LinearLayout parent,View view){parent.addView(view,new LinearLayout.LayoutParams(-1,-2));}private void gap(LinearLayout parent,int dp){Space space=new Space(this);parent.addView(space,new LinearLayout.LayoutParams(1,dp(dp)));}
  private LinearLayout vertical(){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);return box;}
  private LinearLayout card(LinearLayout parent){LinearLayout box=vertical();box.setPadding(dp(14),dp(14),dp(14),dp(14));box.setBackground(shape(SURFACE));full(parent,box);return box;}
  /**
   * The background tint is cleared so the rounded drawable shows; a 48dp minimum height keeps the
   * touch target usable.
   */
  private Button button(String label,Runnable command){Button out=new Button(this);out.setText(label);out.setAllCaps(false);out.setTextSize(15);out.setTextColor(TEAL);out.setBackgroundTintList(null);out.setBackground(shape(SURFACE));out.setPadding(dp(14),dp(8),dp(14),dp(8));out.setMinimumHeight(dp(48));out.setMinHeight(dp(48));out.setOnClickListener(v->command.run());return out;}
  /**
   * Two equal-weight columns with a 6dp gap after the left one.
   */
  private void pair(LinearLayout parent,View left,View right){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMarginEnd(dp(6));row.addView(left,p);row.addView(right,new LinearLayout.LayoutParams(0,-2,1));full(parent,row);}
  /**
   * A selected button is filled with the accent and uses the on-accent text colour; an unselected
   * one is the outlined surface.
   */
  private void selectButton(Button target,boolean selected){target.setBackground(shape(selected?TEAL:SURFACE));target.setTextColor(selected?ON_ACCENT:TEAL);}
  /**
   * Drops the minimum width so one-character labels fit the 48dp squares set by zoomRow.
   */
  private Button compact(String label,String description,Runnable command){Button out=button(label,command);out.setContentDescription(description);out.setMinWidth(0);out.setMinimumWidth(0);out.setPadding(dp(5),dp(4),dp(5),dp(4));return out;}
  /**
   * Returns the row title so renderWaveform can rewrite it with the current span or range.
   */
  private TextView zoomRow(LinearLayout parent,String title,String axis,Runnable minus,Runnable plus,Button reset){
    LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label=text(title,13,INK,true);row.addView(label,new LinearLayout.LayoutParams(0,-2,1));
    Button out=compact("−",axis+t(" zoom out"," alejar"),minus),in=compact("+",axis+t(" zoom in"," acercar"),plus);
    // The amplitude row is recognised by its translated axis text; its two buttons are kept so
    // renderWaveform can relabel them as frequency controls in spectrum mode.
    if(axis.equals(t("Amplitude","Amplitud"))){verticalLess=out;verticalMore=in;}
    int side=dp(48),resetWidth=dp(58);LinearLayout.LayoutParams args=new LinearLayout.LayoutParams(side,dp(48));args.setMarginStart(dp(5));row.addView(out,args);row.addView(in,args);LinearLayout.LayoutParams resetArgs=new LinearLayout.LayoutParams(resetWidth,dp(48));resetArgs.setMarginStart(dp(5));row.addView(reset,resetArgs);full(parent,row);return label;
  }
  /**
   * Many layout, pan or zoom events within one frame lead to a single redraw on the next animation
   * frame, which is skipped if the activity is destroyed by then.
   */
  private void requestChart(){if(chartPending)return;chartPending=true;waveform.postOnAnimation(()->{chartPending=false;if(!isDestroyed())renderWaveform();});}
  private void buildUi(){
    LinearLayout root=vertical();root.setBackgroundColor(BG);
    root.setFitsSystemWindows(true);
    // System window insets become root padding, keeping the header and footer clear of the status
    // and navigation bars.
    root.setOnApplyWindowInsetsListener((view,insets)->{
      view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
      return insets;});
    LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(16),dp(6),dp(16),dp(6));
    header.addView(text(t("Microphone test","Prueba de micrófono"),22,INK,true),new LinearLayout.LayoutParams(0,-2,1));header.addView(button(t("Back","Volver"),this::finish));full(root,header);
    // Height 0 with weight 1 lets the scroll area take whatever space the header and footer leave.
    ScrollView scroll=new ScrollView(this);LinearLayout body=vertical();body.setPadding(dp(16),dp(8),dp(16),dp(20));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    full(body,text(t("Stay quiet for 4 seconds, then speak normally.","Guarda silencio 4 segundos y luego habla con naturalidad."),14,MUTED,false));gap(body,10);
    // A polite live region lets screen readers announce status changes without interrupting.
    status=text("",18,TEAL,true);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);full(body,status);
    elapsed=text("",12,MUTED,false);full(body,elapsed);gap(body,12);
    afterButton=button(t("After boost","Con aumento"),()->{beforeGain=false;renderWaveform();});
    beforeButton=button(t("Before boost","Sin aumento"),()->{beforeGain=true;renderWaveform();});
    pair(body,beforeButton,afterButton);gap(body,8);
    waveformMode=button(t("Waveform","Onda"),()->displayMode(false));
    spectrumMode=button(t("Spectrum","Espectro"),()->displayMode(true));
    pair(body,waveformMode,spectrumMode);gap(body,8);
    channelRow=vertical();
    // The spectrum image belongs to the old channel, so it is cleared before redrawing.
    leftChannel=button(t("Left channel","Canal izquierdo"),()->{channel=0;waveform.clearSpectrum();renderWaveform();});
    rightChannel=button(t("Right channel","Canal derecho"),()->{channel=1;waveform.clearSpectrum();renderWaveform();});
    pair(channelRow,leftChannel,rightChannel);full(body,channelRow);gap(body,6);waveform=new WaveformView(this);
    waveform.setSpectralLabels(t("Frequency (Hz)","Frecuencia (Hz)"),t("Preparing spectrum…","Preparando espectro…"),t("Spectrum unavailable","Espectro no disponible"));
    waveform.setLabels(t("Sample amplitude","Amplitud de muestra"),"s");
    FrameLayout graphFrame=new FrameLayout(this);waveform.reserveCloseButton();graphFrame.addView(waveform,new FrameLayout.LayoutParams(-1,dp(234)));Button expand=compact("⛶",I18n.text(this,"Open landscape full screen"),this::openGraphFullscreen);expand.setBackgroundColor(Color.TRANSPARENT);expand.setTextColor(0xffd6e8e0);graphFrame.addView(expand,new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP|Gravity.END));body.addView(graphFrame);gap(body,8);
    // Redraws only when the view's size changed, since the envelope and spectrum sizes depend on
    // width and height.
    waveform.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{if(r-l!=or-ol||b-t!=ob-ot)requestChart();});
    // Pan fractions are scaled by the visible span, so a drag across part of the view moves time
    // by that part of the window.
    waveform.setInteraction(new WaveformView.Interaction(){public void pan(double fraction){viewport.pan(viewport.span()*fraction);requestChart();}public void panFrequency(double fraction){
      frequency.pan(fraction);requestChart();}public void frequencyAnchor(double fraction){frequency.anchor=fraction;}public void zoom(double time,double amplitude,double anchor){
      // Factors within 0.002 of 1 are ignored so pinch jitter does not nudge an axis; a vertical
      // factor goes to the frequency range in spectrum mode.
      if(Math.abs(time-1)>.002)viewport.zoomTime(time,anchor);if(Math.abs(amplitude-1)>.002)if(spectral)frequency.zoom(amplitude);else viewport.zoomAmplitude(amplitude);requestChart();}public void reset(){viewport.reset();frequency.reset();requestChart();}});
    LinearLayout zoom=card(body);Button fitTime=compact(t("Full","Todo"),t("Show full test","Mostrar toda la prueba"),()->{viewport.fitTime();renderWaveform();});
    // The minus button passes 0.5 and the plus button 2, both anchored at the middle of the view.
    timeZoomLabel=zoomRow(zoom,t("Time","Tiempo"),t("Time","Tiempo"),()->{viewport.zoomTime(.5,.5);renderWaveform();},()->{viewport.zoomTime(2,.5);renderWaveform();},fitTime);gap(zoom,5);
    // In spectrum mode this button restores the full frequency range; otherwise it turns automatic
    // amplitude scaling back on.
    autoButton=compact(t("Auto","Auto"),t("Automatic amplitude scale","Escala automática de amplitud"),()->{if(spectral)frequency.reset();else viewport.autoAmplitude=true;renderWaveform();});
    amplitudeZoomLabel=zoomRow(zoom,t("Amplitude","Amplitud"),t("Amplitude","Amplitud"),()->verticalZoom(.5),()->verticalZoom(2),autoButton);
    gap(body,6);historyText=text("",12,MUTED,false);full(body,historyText);
    // Moving the slider moves the view to that sample offset; changes made by renderWaveform are
    // ignored through updatingPosition.
    history=new SeekBar(this);history.setContentDescription(t("Waveform position","Posición del gráfico"));history.setEnabled(false);body.addView(history,new LinearLayout.LayoutParams(-1,dp(40)));history.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean user){if(!updatingPosition){viewport.moveTo(p);renderWaveform();}}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});
    full(body,text(t("After stopping: pinch sideways for time, vertically for amplitude or frequency. Drag to move; double-tap to reset. Spectrum: dark is quiet, bright is loud.","Al detener: pellizca horizontalmente para tiempo y verticalmente para amplitud o frecuencia. Arrastra para moverte; toca dos veces para restablecer. Espectro: oscuro es bajo, brillante es alto."),12,MUTED,false));gap(body,10);
    meter=new LevelMeter(this);body.addView(meter,new LinearLayout.LayoutParams(-1,dp(38)));testGainText=text("",12,TEAL,true);full(body,testGainText);gap(body,8);
    LinearLayout metrics=card(body);full(metrics,text(t("Sample values · before → after boost","Valores de muestra · sin → con aumento"),13,INK,true));gap(metrics,6);
    readings=text("",14,INK,false);full(metrics,readings);
    peakNotice=text("",12,new AppAppearance(this).warningInk,false);full(metrics,peakNotice);gap(body,12);
    LinearLayout noiseCard=card(body);full(noiseCard,text(t("Room noise · 3-second measurement","Ruido ambiente · medición de 3 segundos"),15,INK,true));gap(noiseCard,6);
    noise=text("",14,MUTED,false);full(noiseCard,noise);gap(body,12);LinearLayout boostCard=card(body);full(boostCard,text(t("Recording volume","Volumen de grabación"),16,INK,true));gap(boostCard,6);
    // Slider range comes from the project maximum, and its start value is the capped stored gain.
    gainText=text("",15,TEAL,true);full(boostCard,gainText);gain=new SeekBar(this);gain.setMax(ProjectProfile.maxGain(this));gain.setProgress(gainDb());gain.setContentDescription(t("Recording volume boost","Aumento del volumen de grabación"));boostCard.addView(gain,new LinearLayout.LayoutParams(-1,dp(48)));
    // Each slider move is saved at once as the gain for later recordings; usedGain keeps the value
    // for the test already run.
    gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean user){prefs.edit().putInt("recording_gain_db",p).apply();updateGainText();}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});
    full(boostCard,text(t("Stop to adjust, then test again. This is the same gain used for sentence recordings.","Detén la prueba para ajustar y vuelve a probar. Es el mismo aumento que se usa al grabar frases."),12,MUTED,false));updateGainText();gap(body,12);
    full(body,text(t("RMS is the average signal level; peak is the largest sample magnitude. Sample values follow the selected bit depth; float uses nominal ±1. Digital boost raises room noise too. Graph zoom only changes the display. Tests stay separate from your dataset and are discarded when you leave.","RMS es el nivel medio; el pico es la mayor magnitud de muestra. Los valores siguen los bits seleccionados; float usa ±1 nominal. El aumento digital también sube el ruido. El zoom solo cambia la vista. Las pruebas no se añaden al conjunto de datos y se descartan al salir."),12,MUTED,false));
    LinearLayout footer=vertical();footer.setPadding(dp(16),dp(8),dp(16),dp(10));
    // The same button starts a test when idle and stops it while running; the content view is set
    // only after every view exists.
    start=button("",()->{if(capture==null)startTest();else stopTest();});start.setTextColor(ON_ACCENT);start.setBackground(shape(TEAL));footer.addView(start,new LinearLayout.LayoutParams(-1,dp(56)));full(root,footer);setContentView(root);
  }
  /**
   * Only one full-screen view can be open; its dismiss callback clears fullscreen so it can be
   * opened again.
   */
  private void openGraphFullscreen(){if(fullscreen!=null)return;fullscreen=new GraphFullscreen(this,waveform,new GraphFullscreen.Host(){public void fit(){viewport.reset();frequency.reset();}public void mode(boolean value){displayMode(value);}public boolean spectral(){return spectral;}public void zoom(boolean time,double factor){
    // transportEnabled uses the same rule as the start button: not already stopping and at least
    // one second (rate samples) captured; the transport label is empty when no test runs.
    if(time)viewport.zoomTime(factor,.5);else if(spectral)frequency.zoom(factor);else viewport.zoomAmplitude(factor);}public void redraw(){renderWaveform();}public String transport(){return capture==null?"":t("■  Stop test","■  Detener prueba");}public void transportClick(){stopTest();}public boolean transportEnabled(){return !stopping&&analysis.size()>=analysis.format.rate;}},()->fullscreen=null);fullscreen.show();}
  private void updateGainText(){gainText.setText(String.format(Locale.ROOT,t("+%d dB · Next recording","+%d dB · Próxima grabación"),gainDb()));}
  /**
   * Float formats use the format's own text; integer formats scale by units() to one decimal, so a
   * units() of 100 would turn 0.25 into "25.0".
   */
  private String number(double amplitude){return analysis.format.floating?analysis.format.amplitude(amplitude):String.format(Locale.ROOT,"%.1f",amplitude*analysis.format.units());}
  /**
   * Zero is shown as −∞ instead of being passed to dbfs; other values get one decimal.
   */
  private String db(double amplitude){return amplitude==0?"−∞":String.format(Locale.ROOT,"%.1f",MicTestAnalysis.dbfs(amplitude));} 
  /**
   * Does nothing until buildUi has made the views, and keeps an open full-screen view in step.
   */
  void renderWaveform(){if(waveform==null||history==null)return;if(fullscreen!=null)fullscreen.refresh();
    waveform.setFormat(analysis.format);meter.setFormat(analysis.format);channelRow.setVisibility(analysis.format.channels==2?View.VISIBLE:View.GONE);selectButton(leftChannel,channel==0);selectButton(rightChannel,channel==1);
    // The viewport is told the sample count and whether capture is still running before its window
    // is read.
    viewport.update(analysis.size(),capture!=null);
    // The envelope gets at least 640 points, or the view width less a 75dp margin; its peak feeds
    // automatic amplitude scaling.
    MicTestAnalysis.Envelope series=analysis.envelope(beforeGain,viewport.end(),viewport.span(),Math.max(640,waveform.getWidth()-dp(75)),channel);viewport.observePeak(series.peak);
    waveform.setSpectral(spectral);selectButton(waveformMode,!spectral);selectButton(spectrumMode,spectral);waveform.show(series,viewport.amplitude);
    // In spectrum mode the renderer gets the current time window and frequency range.
    if(spectral){waveform.spectrumViewport(viewport.start(),viewport.end(),frequency.low,frequency.high());requestSpectrum();}
    // Touch gestures work only after a test with samples has stopped; spans under 0.1 s get three
    // decimals, so 2400 samples at 48000 Hz reads "0.050 s".
    waveform.setInteractive(capture==null&&analysis.size()>0);double span=viewport.span()/(double)analysis.format.rate;timeZoomLabel.setText(t("Time","Tiempo")+"\n"+String.format(Locale.ROOT,span<.1?"%.3f s":"%.2f s",span));amplitudeZoomLabel.setText(t("Amplitude","Amplitud")+"\n±"+analysis.format.amplitude(viewport.amplitude));if(spectral)amplitudeZoomLabel.setText(t("Frequency","Frecuencia")+"\n"+String.format(Locale.ROOT,"%.0f–%.0f Hz",frequency.low,frequency.high()));
    // Slider maximum is samples minus span, at least 1: 480000 samples with a 96000-sample span
    // gives 384000; it is enabled only when stopped and the test is longer than the window.
    verticalLess.setContentDescription((spectral?t("Frequency","Frecuencia"):t("Amplitude","Amplitud"))+t(" zoom out"," alejar"));verticalMore.setContentDescription((spectral?t("Frequency","Frecuencia"):t("Amplitude","Amplitud"))+t(" zoom in"," acercar"));autoButton.setText(spectral?t("Full","Todo"):t("Auto","Auto"));autoButton.setContentDescription(spectral?t("Full frequency range","Todas las frecuencias"):t("Automatic amplitude scale","Escala automática de amplitud"));selectButton(autoButton,spectral?frequency.span==frequency.limit:viewport.autoAmplitude);selectButton(beforeButton,beforeGain);selectButton(afterButton,!beforeGain);updatingPosition=true;history.setMax(Math.max(1,analysis.size()-viewport.span()));history.setProgress(viewport.start());history.setEnabled(capture==null&&analysis.size()>viewport.span());updatingPosition=false;
    // Visible window and total length, all converted from samples to seconds.
    historyText.setText(String.format(Locale.ROOT,t("%.3f–%.3f s · %.1f s total","%.3f–%.3f s · %.1f s en total"),viewport.start()/(double)analysis.format.rate,viewport.end()/(double)analysis.format.rate,analysis.size()/(double)analysis.format.rate));
  }
  /**
   * No work in the background; a new source clears the old image and resets the throttle. During
   * capture, a request 100 ms after the last one posts a single redraw 80 ms later.
   */
  private void requestSpectrum(){if(!foreground)return;Spectrogram.Source source=analysis.spectralSource(beforeGain,channel);if(shownSource!=source){shownSource=source;waveform.clearSpectrum();lastSpectrumRequest=0;}
    // While recording, spectrum requests are throttled; a delayed redraw covers the skipped one.
    long now=SystemClock.uptimeMillis();long interval=180;if(capture!=null&&now-lastSpectrumRequest<interval){if(spectrumRefresh==null){spectrumRefresh=()->{spectrumRefresh=null;if(spectral&&foreground)renderWaveform();};main.postDelayed(spectrumRefresh,interval-(now-lastSpectrumRequest));}return;}lastSpectrumRequest=now;
    // Passes whether capture has ended and a drawing size of at least 320×160; a frame is dropped
    // if the mode, foreground state or source changed while it was being built.
    spectrumRenderer.request(source,capture==null,viewport.start(),viewport.end(),frequency,Math.max(320,waveform.getWidth()-dp(75)),Math.max(160,waveform.getHeight()-dp(60)),frame->{if(spectral&&foreground&&shownSource==source)waveform.showSpectrum(frame);});}
  /**
   * Renders text from a single reading snapshot, and copies capture into a local so every branch
   * sees the same state.
   */
  void renderReadings(){if(status==null)return;MicTestAnalysis.Reading r=analysis.reading();MicrophoneCapture capturing=capture;boolean active=capturing!=null;
    // Status is picked in order: idle, stopping, first second, noise countdown, then speak; at
    // 48000 Hz with 96000 samples the countdown is ceil(96000/48000), which is 2.
    if(!active)status.setText(t(interrupted?"Test interrupted · Graph frozen":(r.samples>0?"Test finished · Inspect your waveform":"Ready to test"),interrupted?"Prueba interrumpida · Gráfico detenido":(r.samples>0?"Prueba terminada · Revisa el gráfico":"Listo para probar")));else if(stopping)status.setText(t("Finishing · Keep quiet…","Terminando · Guarda silencio…"));else if(r.samples<analysis.format.rate)status.setText(t("Keep quiet · Getting ready…","Guarda silencio · Preparando…"));else if(!r.noiseReady())status.setText(String.format(Locale.ROOT,t("Keep quiet · Measuring noise %d…","Guarda silencio · Midiendo ruido %d…"),(int)Math.ceil((double)(analysis.format.rate*4-r.samples)/analysis.format.rate)));else status.setText(t("Speak normally · Check your level","Habla con naturalidad · Revisa el nivel"));
    elapsed.setText(String.format(Locale.ROOT,t("%.1f s · Up to 30 s + 1 s ending","%.1f s · Hasta 30 s + 1 s al final"),r.samples/(double)analysis.format.rate));
    // Start stays disabled while stopping and during the first second of a test; the gain slider
    // is locked while a test runs.
    start.setText(t(active?(stopping?"Finishing…":"■  Stop test"):(r.samples>0?"●  Test again":"●  Start test"),active?(stopping?"Terminando…":"■  Detener prueba"):(r.samples>0?"●  Repetir prueba":"●  Iniciar prueba")));start.setEnabled(!stopping&&(!active||r.samples>=analysis.format.rate));gain.setEnabled(!active);
    // Meter unit text comes from the "meter_samples" preference, followed by the format label.
    testGainText.setText(String.format(Locale.ROOT,t("This test: +%d dB · Meter: after boost, %s","Esta prueba: +%d dB · Medidor: con aumento, %s"),usedGain,prefs.getBoolean("meter_samples",false)?t("samples","muestras"):"dBFS")+"\n"+analysis.format.label(this));
    // Before any samples exist, dashes replace values that would come from an empty reading.
    readings.setText(r.samples==0?t("Peak: —\nCurrent RMS: —","Pico: —\nRMS actual: —"):String.format(Locale.ROOT,t("Peak (whole test): %s → %s\nCurrent RMS (0.1 s): %s → %s\nPeak after boost: %s dBFS","Pico (toda la prueba): %s → %s\nRMS actual (0,1 s): %s → %s\nPico con aumento: %s dBFS"),analysis.format.amplitude(r.preciseInputPeak),analysis.format.amplitude(r.preciseOutputPeak),number(r.inputRms),number(r.outputRms),db(r.preciseOutputPeak)));
    // A sample at full scale takes priority over the peak-threshold notice; both need "warnings"
    // and "warn_peak" on, and an empty notice is hidden.
    boolean warnings=prefs.getBoolean("warnings",true);boolean peakPreference=warnings&&prefs.getBoolean("warn_peak",true);peakNotice.setText(peakPreference&&r.railSamples>0?t("Full scale reached. Lower the boost and test again.","Se alcanzó el máximo. Baja el aumento y repite."):(peakPreference&&MicTestAnalysis.dbfs(r.preciseOutputPeak)>ProjectProfile.peak(this)?String.format(Locale.ROOT,t("Peak above %.1f dBFS. Lower the boost or move farther away.","Pico sobre %.1f dBFS. Baja el aumento o aléjate un poco."),ProjectProfile.peak(this)):""));peakNotice.setVisibility(peakNotice.getText().length()>0?View.VISIBLE:View.GONE);
    // Noise values appear only once the noise window is complete; a stopped test without one asks
    // for a retry.
    if(r.noiseReady())noise.setText(String.format(Locale.ROOT,t("RMS: %s → %s samples\nPeak: %s → %s samples\nRMS after boost: %s dBFS\nMeasured while you were asked to stay quiet.","RMS: %s → %s muestras\nPico: %s → %s muestras\nRMS con aumento: %s dBFS\nMedido durante el periodo de silencio."),number(r.inputNoiseRms),number(r.outputNoiseRms),analysis.format.amplitude(r.preciseInputNoisePeak),analysis.format.amplitude(r.preciseOutputNoisePeak),db(r.outputNoiseRms)));else noise.setText(t(r.samples>0&&!active?"Measurement incomplete. Test again and stay quiet for the first 4 seconds.":"The first second settles the microphone; the next 3 seconds measure room noise. Remain quiet throughout.",r.samples>0&&!active?"Medición incompleta. Repite y guarda silencio los primeros 4 segundos.":"El primer segundo estabiliza el micrófono; los 3 siguientes miden el ruido. Guarda silencio durante ese tiempo."));
    // Chains into renderWaveform so the graph follows every reading update.
    meter.setLevel(MicTestAnalysis.dbfs(r.outputRms),MicTestAnalysis.dbfs(r.preciseOutputPeak));renderWaveform();
  }
  /**
   * Protected factory, so a subclass can supply another capture; the Recorder gets the start-time
   * gain and the analysis as observer.
   */
  protected MicrophoneCapture openCapture(File output,int selectedGain,Recorder.SampleObserver observer,Recorder.Listener listener){return new Recorder(this,output,selectedGain,30,observer,listener);}
  /**
   * The permission prompt ends the attempt; onRequestPermissionsResult starts again if it is
   * granted while in the foreground.
   */
  private void startTest(){if(capture!=null||!foreground)return;if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},PERMISSION);return;}
    if(audio.getMode()==AudioManager.MODE_IN_CALL||audio.getMode()==AudioManager.MODE_IN_COMMUNICATION){message(t("Finish your call before testing.","Termina la llamada antes de probar."));return;}
    // Transient focus is requested before anything else is set up; every later failure path gives
    // it back.
    if(audio.requestAudioFocus(focus,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){message(t("Close other audio apps and try again.","Cierra otras apps de audio e inténtalo de nuevo."));return;}
    // Needs a usable cache folder with at least 3 MiB (3·1024·1024 bytes) free, and releases focus
    // when it lacks one.
    File directory=new File(getCacheDir(),"microphone-tests");if((!directory.isDirectory()&&!directory.mkdirs())||directory.getUsableSpace()<3L*1024*1024){audio.abandonAudioFocus(focus);message(t("Free some storage before testing.","Libera espacio antes de probar."));return;}
    // Leftover ".pending" files older than one hour are removed; each test writes to a new random
    // name.
    File[] old=directory.listFiles();if(old!=null)for(File leftover:old)if(leftover.isFile()&&leftover.getName().endsWith(".pending")&&System.currentTimeMillis()-leftover.lastModified()>60*60*1000)leftover.delete();File target=new File(directory,UUID.randomUUID()+".pending");
    // All per-test state is rebuilt from the currently selected format: renderer, analysis, left
    // channel, frequency range and viewport. The screen is kept on until finishCapture.
    spectrumRenderer.close();spectrumRenderer=new SpectrumRenderer();shownSource=null;waveform.clearSpectrum();analysis=new MicTestAnalysis(CaptureFormat.selected(this));channel=0;frequency.setRate(analysis.format.rate);frequency.reset();viewport=new WaveformViewport();viewport.setFormat(analysis.format);usedGain=gainDb();stopping=false;interrupted=false;getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Callbacks arriving after capture is cleared are ignored; the finished file is deleted
    // because tests are not kept. On error the target file is removed, and no dialog is shown for
    // "INTERRUPTED" or while in the background.
    try{capture=openCapture(target,usedGain,analysis,new Recorder.Listener(){public void onState(String state){if(capture==null||isDestroyed())return;if(state.equals("tail"))stopping=true;renderReadings();}public void onLevel(double level,double peak,double seconds){if(capture!=null&&!isDestroyed())renderReadings();}public void onComplete(File file,AudioQuality quality,String source){file.delete();finishCapture();}public void onError(String code){target.delete();interrupted=true;finishCapture();if(foreground&&!isDestroyed()&&!"INTERRUPTED".equals(code))message("FORMAT".equals(code)?analysis.format.unavailable(MicTestActivity.this):t("Microphone unavailable. Check permission, disconnect headsets and close other recording apps.","Micrófono no disponible. Revisa el permiso, desconecta auriculares y cierra otras apps de grabación."));}});renderReadings();
    }catch(RuntimeException error){target.delete();finishCapture();message(t("Could not start the microphone test.","No se pudo iniciar la prueba."));}
  }
  /**
   * Repeated stop presses do nothing; capture ends later through the listener's onComplete or
   * onError.
   */
  private void stopTest(){if(capture==null||stopping)return;stopping=true;capture.stop();renderReadings();}
  /**
   * Marks the test as interrupted and stopping; the listener then calls finishCapture.
   */
  private void interrupt(){if(capture==null)return;interrupted=true;stopping=true;capture.cancel();if(!isDestroyed())renderReadings();}
  /**
   * The viewport gets a last update with capture marked as ended, then fits the whole test on
   * screen for inspection.
   */
  private void finishCapture(){capture=null;stopping=false;audio.abandonAudioFocus(focus);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);viewport.update(analysis.size(),false);viewport.fitTime();if(!isDestroyed())renderReadings();}
  /**
   * Dialogs are shown only while the activity is alive.
   */
  private void message(String value){if(!isFinishing()&&!isDestroyed())new AlertDialog.Builder(this).setTitle(t("Microphone test","Prueba de micrófono")).setMessage(value).setPositiveButton(t("OK","Aceptar"),null).show();}
  /**
   * A grant restarts the test only in the foreground; a denial offers the app's system settings
   * page.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grants){super.onRequestPermissionsResult(requestCode,permissions,grants);if(requestCode!=PERMISSION)return;if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED){if(foreground)startTest();}else if(!isFinishing())new AlertDialog.Builder(this).setTitle(t("Microphone permission","Permiso del micrófono")).setMessage(t("Allow microphone access to run the test.","Permite el acceso al micrófono para realizar la prueba.")).setNegativeButton(t("Cancel","Cancelar"),null).setPositiveButton(t("App settings","Ajustes de la app"),(dialog,button)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).show();}
}
