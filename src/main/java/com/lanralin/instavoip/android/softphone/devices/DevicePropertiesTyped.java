/*
 * Turns the text settings of a DeviceProperties into the typed values used by the voice engine and
 * the Android audio APIs, and back into text for logging. The constructor runs each string through
 * a matching convert method. Each convert pair maps between the public string constants here and
 * an int or enum, with a fixed fallback for unrecognised input. The converted values are kept in
 * private fields read through getters, and toString and log render them back to text through the
 * reverse conversions.
 */
package com.lanralin.instavoip.android.softphone.devices;

import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;

import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AudioChannel;

public class DevicePropertiesTyped {
  
  /**
   * These names are the accepted spellings for the DeviceProperties string fields. Matching
   * against them is case-insensitive in every converter.
   */
  public static final String AudioDriver_JNI_DRIVER = "JNI_DRIVER";
  public static final String AudioDriver_OPENSL_DRIVER = "OPENSL_DRIVER";
  
  public static final String SamplingRate_NARROWBAND_8_KHZ = "NARROWBAND_8_KHZ";
  public static final String SamplingRate_ULTRA_WIDEBAND_32_KHZ = "ULTRA_WIDEBAND_32_KHZ";
  public static final String SamplingRate_WIDEBAND_16_KHZ = "WIDEBAND_16_KHZ";
  public static final String SamplingRate_CD_AUDIO_48_KHZ = "CD_AUDIO_48_KHZ";
  
  public static final String EchoCanceller_AEC = "AEC";
  public static final String EchoCanceller_LEC = "LEC";
  public static final String EchoCanceller_NONE = "NONE";
  
  public static final String AudioSource_DEFAULT = "DEFAULT";
  public static final String AudioSource_MIC = "MIC";
  public static final String AudioSource_VOICE_UPLINK = "VOICE_UPLINK";
  public static final String AudioSource_VOICE_DOWNLINK = "VOICE_DOWNLINK";
  public static final String AudioSource_VOICE_CALL = "VOICE_CALL";
  public static final String AudioSource_CAMCORDER = "CAMCORDER";
  public static final String AudioSource_VOICE_RECOGNITION = "VOICE_RECOGNITION";
  public static final String AudioSource_VOICE_COMMUNICATION = "VOICE_COMMUNICATION";
  
  public static final String StreamType_STREAM_VOICE_CALL = "STREAM_VOICE_CALL";
  public static final String StreamType_STREAM_SYSTEM = "STREAM_SYSTEM";
  public static final String StreamType_STREAM_RING = "STREAM_RING";
  public static final String StreamType_STREAM_MUSIC = "STREAM_MUSIC";
  public static final String StreamType_STREAM_ALARM = "STREAM_ALARM";
  public static final String StreamType_STREAM_NOTIFICATION = "STREAM_NOTIFICATION";
  /**
   * BLUETOOTH_SCO, SYSTEM_ENFORCED and TTS have no branch in either convertStreamType, so these
   * names round-trip as STREAM_VOICE_CALL.
   */
  public static final String StreamType_STREAM_BLUETOOTH_SCO = "STREAM_BLUETOOTH_SCO";
  public static final String StreamType_STREAM_SYSTEM_ENFORCED = "STREAM_SYSTEM_ENFORCED";
  public static final String StreamType_STREAM_DTMF = "STREAM_DTMF";
  public static final String StreamType_STREAM_TTS = "STREAM_TTS";

  
  private static final String TAG = "DevicePropertiesTyped";
  
  private int driver;
  /**
   * samplingRate and echoCanceller hold voice-engine enums. The other settings hold Android int
   * constants or plain gain numbers.
   */
  private VoiceEngine.SamplingRate samplingRate;
  private AudioChannel.EchoCanceller echoCanceller;
  private int audioSource;
  private int streamType;
  private int txAudioGain;
  private int rxAudioGain;
  
  /**
   * The header and the toString output are written as two separate info log entries.
   */
  public void log(){
    AppLog.i("DevicePropertiesTyped", "Using device properties:");
    AppLog.i("DevicePropertiesTyped", toString());
  }//log
  
  @Override
  public String toString(){
    
    StringBuilder sb = new StringBuilder();
    sb.append("  driver: "+ convertDriver(driver)); sb.append("\n");
    // The enum converters switch on their argument and would throw on null, so these two lines are
    // skipped when the value is unset.
    if(samplingRate != null){
      sb.append("  samplingRate: "+ convertSamplingRate(samplingRate)); sb.append("\n");
    }
    if(echoCanceller != null){
      sb.append("  echoCanceller: "+ convertEchoCanceller(echoCanceller)); sb.append("\n");
    }
    // The int fields are always printed. An unmapped audio source prints an empty value, and an
    // unmapped stream type prints STREAM_VOICE_CALL.
    sb.append("  audioSource: "+ convertAudioSource(audioSource)); sb.append("\n");
    sb.append("  streamType: "+ convertStreamType(streamType)); sb.append("\n");
    sb.append("  txAudioGain: "+ txAudioGain); sb.append("\n");
    sb.append("  rxAudioGain: "+ rxAudioGain);
    
    return sb.toString();
  }
  
  /**
   * Every string in props must be non-null, because each converter calls a String method on it.
   * Example: driver "jni_driver" gives 0, and samplingRate "" falls back to WIDEBAND_16_KHZ.
   */
  public DevicePropertiesTyped(DeviceProperties props){
    this.driver = convertDriver(props.driver);
    this.samplingRate = convertSamplingRate(props.samplingRate);
    this.echoCanceller = convertEchoCanceller(props.echoCanceller);
    this.audioSource = convertAudioSource(props.audioSource);
    this.streamType = convertStreamType(props.streamType);
    // Gains must be decimal integer strings. An empty or non-numeric value makes Integer.valueOf
    // throw NumberFormatException, and the object is not built.
    this.txAudioGain = Integer.valueOf(props.txAudioGain);
    this.rxAudioGain = Integer.valueOf(props.rxAudioGain);
  }
  
  /**
   * Convert audio source int to text
   */
  public static String convertAudioSource(int audio){
    // Any int outside the listed MediaRecorder.AudioSource constants yields an empty string.
    String string = "";
    if(audio == AudioSource.DEFAULT){
      string = AudioSource_DEFAULT;
    }else if(audio == AudioSource.MIC){
      string = AudioSource_MIC;
    }else if(audio == AudioSource.VOICE_UPLINK){
      string = AudioSource_VOICE_UPLINK;
    }else if(audio == AudioSource.VOICE_DOWNLINK){
      string = AudioSource_VOICE_DOWNLINK;
    }else if(audio == AudioSource.VOICE_CALL){
      string = AudioSource_VOICE_CALL;
    }else if(audio == AudioSource.CAMCORDER){
      string = AudioSource_CAMCORDER;
    }else if(audio == AudioSource.VOICE_RECOGNITION){
      string = AudioSource_VOICE_RECOGNITION;
    }else if(audio == AudioSource.VOICE_COMMUNICATION){
      string = AudioSource_VOICE_COMMUNICATION;
    }
    return string;
  }//convertAudioSource
  
  public static int convertAudioSource(String sourceStr){
    // The result starts at DEFAULT, so the text DEFAULT, an empty string and any unknown name all
    // give AudioSource.DEFAULT.
    int source = AudioSource.DEFAULT;
    if(sourceStr.equalsIgnoreCase(AudioSource_MIC)){
      source = AudioSource.MIC;
    }else if(sourceStr.equalsIgnoreCase(AudioSource_VOICE_UPLINK)){
      source = AudioSource.VOICE_UPLINK;
    }else if(sourceStr.equalsIgnoreCase(AudioSource_VOICE_DOWNLINK)){
      source = AudioSource.VOICE_DOWNLINK;
    }else if(sourceStr.equalsIgnoreCase(AudioSource_VOICE_CALL)){
      source = AudioSource.VOICE_CALL;
    }else if(sourceStr.equalsIgnoreCase(AudioSource_CAMCORDER)){
      source = AudioSource.CAMCORDER;
    }else if(sourceStr.equalsIgnoreCase(AudioSource_VOICE_RECOGNITION)){
      source = AudioSource.VOICE_RECOGNITION;
    }else if (android.os.Build.VERSION.SDK_INT >= 11){
      if(sourceStr.equalsIgnoreCase(AudioSource_VOICE_COMMUNICATION)){
        source = AudioSource.VOICE_COMMUNICATION;
      }
    }
    
    return source;
  }//convertAudioSource
  
  public static String convertDriver(int driver){
    // Only 0 and 1 are known. Any other value logs a warning and returns an empty string.
    String string = "";
    if(driver == 0){
      string = AudioDriver_JNI_DRIVER;
    }else if(driver == 1){
      string = AudioDriver_OPENSL_DRIVER;
    }else{
      AppLog.w(TAG, "Unknown driver value in convertDriver: "+driver);
    }
    return string;
  }//convertDriver
  
  /**
   * Unknown or empty names keep the OpenSL value 1, so only an explicit JNI_DRIVER selects 0.
   */
  public static int convertDriver(String driverStr){
    // 0 = JNI driver, 1 = OpenSL driver (default)
    int driver = 1;
    if(driverStr.equalsIgnoreCase(AudioDriver_JNI_DRIVER)){
      driver = 0;
    }else if(driverStr.equalsIgnoreCase(AudioDriver_OPENSL_DRIVER)){
      driver = 1;
    }
    
    return driver;
  }//convertDriver

  public static String convertEchoCanceller(AudioChannel.EchoCanceller echo){
    String string = "";
    // A switch on a null enum throws NullPointerException, so callers must pass a value. Any enum
    // constant without a case here returns an empty string.
    switch(echo){
    case NONE:
      string = EchoCanceller_NONE;
      break;
    case LEC:
      string = EchoCanceller_LEC;
      break;
    case AEC:
      string = EchoCanceller_AEC;
      break;
    default:
      break;
    }
    
    return string;
  }//convertEchoCanceller
  
  /**
   * Equality is tested with compareToIgnoreCase, which returns zero exactly when equalsIgnoreCase
   * would be true. Any name other than the three known ones, a misspelling included, becomes NONE.
   */
  public static AudioChannel.EchoCanceller convertEchoCanceller(String echoCancellerStr){
    
    AudioChannel.EchoCanceller echoCanceller = AudioChannel.EchoCanceller.NONE;
    
    if(echoCancellerStr.compareToIgnoreCase(EchoCanceller_NONE)==0){
      echoCanceller = AudioChannel.EchoCanceller.NONE;
    }else if(echoCancellerStr.compareToIgnoreCase(EchoCanceller_AEC)==0){
      echoCanceller = AudioChannel.EchoCanceller.AEC;
    }else if(echoCancellerStr.compareToIgnoreCase(EchoCanceller_LEC)==0){
      echoCanceller = AudioChannel.EchoCanceller.LEC;
    }else{
      echoCanceller = AudioChannel.EchoCanceller.NONE;
    }
    return echoCanceller;
  }//convertEchoCanceller
  
  public static String convertSamplingRate(VoiceEngine.SamplingRate samplingRate){
    String string = "";
    // Like convertEchoCanceller, this switch throws on null, and any constant without a case
    // yields an empty string.
    switch(samplingRate){
        case ULTRA_WIDEBAND_32_KHZ:
          string = SamplingRate_ULTRA_WIDEBAND_32_KHZ;
          break;
        case CD_AUDIO_48_KHZ:
          string = SamplingRate_CD_AUDIO_48_KHZ;
          break;
        case WIDEBAND_16_KHZ:
          string = SamplingRate_WIDEBAND_16_KHZ;
        break;
        case NARROWBAND_8_KHZ:
          string = SamplingRate_NARROWBAND_8_KHZ;
        break;
        default:
        break;
    }
    
    return string;
  }//convertSamplingRate
  
  public static VoiceEngine.SamplingRate convertSamplingRate(String samplingRateString){
    VoiceEngine.SamplingRate samplingRate;
    // Unknown text, including an empty string, falls back to WIDEBAND_16_KHZ. Example:
    // "cd_audio_48_khz" gives CD_AUDIO_48_KHZ, while "44KHZ" gives WIDEBAND_16_KHZ.
    if(samplingRateString.compareToIgnoreCase(SamplingRate_NARROWBAND_8_KHZ)==0){
      samplingRate = VoiceEngine.SamplingRate.NARROWBAND_8_KHZ;
    }else if(samplingRateString.compareToIgnoreCase(SamplingRate_ULTRA_WIDEBAND_32_KHZ)==0){
      samplingRate = VoiceEngine.SamplingRate.ULTRA_WIDEBAND_32_KHZ;
    }else if(samplingRateString.compareToIgnoreCase(SamplingRate_CD_AUDIO_48_KHZ)==0){
      samplingRate = VoiceEngine.SamplingRate.CD_AUDIO_48_KHZ;
    }else if(samplingRateString.compareToIgnoreCase(SamplingRate_WIDEBAND_16_KHZ)==0){
      samplingRate = VoiceEngine.SamplingRate.WIDEBAND_16_KHZ;
    }else{
      samplingRate = VoiceEngine.SamplingRate.WIDEBAND_16_KHZ;
    }
    return samplingRate;
  }//convertSamplingRate
  
  public static String convertStreamType(int streamType){
    // Seven AudioManager streams map to text. Any other int is logged as an error and reported as
    // STREAM_VOICE_CALL.
    String string;
    if(streamType == AudioManager.STREAM_VOICE_CALL){
      string = StreamType_STREAM_VOICE_CALL;
    }else if(streamType == AudioManager.STREAM_SYSTEM){
      string = StreamType_STREAM_SYSTEM;
    }else if(streamType == AudioManager.STREAM_RING){
      string = StreamType_STREAM_RING;
    }else if(streamType == AudioManager.STREAM_MUSIC){
      string = StreamType_STREAM_MUSIC;
    }else if(streamType == AudioManager.STREAM_ALARM){
      string = StreamType_STREAM_ALARM;
    }else if(streamType == AudioManager.STREAM_NOTIFICATION){
      string = StreamType_STREAM_NOTIFICATION;
    }else if(streamType == AudioManager.STREAM_DTMF){
      string = StreamType_STREAM_DTMF;
    }else{
      string = StreamType_STREAM_VOICE_CALL;
      AppLog.e(TAG, "Unknown stream type detected during conversion: "+ streamType);
    }
    return string;
  }//convertStreamType
  
  public static int convertStreamType(String streamType){
    // Six names map here. STREAM_DTMF is known to the int-to-text method but not to this one, so
    // the text STREAM_DTMF, like any unknown name, is logged and gives STREAM_VOICE_CALL.
    int type = AudioManager.STREAM_VOICE_CALL;
    if(streamType.equalsIgnoreCase(StreamType_STREAM_VOICE_CALL)){
      type = AudioManager.STREAM_VOICE_CALL;
    }else if(streamType.equalsIgnoreCase(StreamType_STREAM_SYSTEM)){
      type = AudioManager.STREAM_SYSTEM;
    }else if(streamType.equalsIgnoreCase(StreamType_STREAM_RING)){
      type = AudioManager.STREAM_RING;
    }else if(streamType.equalsIgnoreCase(StreamType_STREAM_MUSIC)){
      type = AudioManager.STREAM_MUSIC;
    }else if(streamType.equalsIgnoreCase(StreamType_STREAM_ALARM)){
      type = AudioManager.STREAM_ALARM;
    }else if(streamType.equalsIgnoreCase(StreamType_STREAM_NOTIFICATION)){
      type = AudioManager.STREAM_NOTIFICATION;
    }else{
      AppLog.e(TAG, "Unknown or unsupported streamType detected during conversion: "+ streamType);
    }
    return type;
  }//convertStreamType
  
  /**
   * The getters return the converted values. The class has no setters, so an instance stays
   * exactly as its constructor built it.
   */
  public int getDriver() {
    return driver;
  }

  public VoiceEngine.SamplingRate getSamplingRate() {
    return samplingRate;
  }

  public AudioChannel.EchoCanceller getEchoCanceller() {
    return echoCanceller;
  }

  public int getAudioSource() {
    return audioSource;
  }

  public int getStreamType() {
    return streamType;
  }

  public int getTxAudioGain() {
    return txAudioGain;
  }

  public int getRxAudioGain() {
    return rxAudioGain;
  }
  
}//class DevicePropertiesTyped
