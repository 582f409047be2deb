/*
 * Holds one app's memory watermark configuration as short values: a device type, a trend switch
 * and limit, per-metric limits, two groups of tip values, and per-process pairs keyed by name. The
 * copy constructor duplicates another instance field by field, and the two string methods render
 * the same fields either as padded columns or unpadded.
 */
package app.memory2;

import android.util.ArrayMap;
import android.util.Pair;

import app.util.CommonUtils;

public class AppMemWaterMark {
    /**
     * Defaults apply when the no-argument constructor is used or when the copy constructor is
     * given null.
     */
    public String devType = "a";
    /**
     * Starts at -1, unlike the numeric fields below, which all start at 0.
     */
    public short trendSupport = -1;
    public short trendPss = 0;
    public short rss = 0;
    public short pss = 0;
    public short ion = 0;
    public short gpu = 0;
    public short vss32 = 0;
    public short shmem = 0;
    /**
     * Being shorts, these fields can only hold values from -32768 to 32767.
     */
    public short tlaDelta = 0;
    public short tipFkRss = 0;
    public short tipFkPss = 0;
    public short tipFkGpu = 0;
    public short tipFkIon = 0;
    public short tipAbRss = 0;
    public short tipAbPss = 0;
    public short tipAbIon = 0;
    public short tipAbGpu = 0;
    /**
     * Maps a key to a pair of shorts; both string methods print each entry as key|first|second.
     */
    public ArrayMap<String, Pair<Short, Short>> procConfig = new ArrayMap<>();

    public AppMemWaterMark(){

    }

    /**
     * True as soon as any one of the eight tip fields (fk and ab, each for rss, pss, gpu and ion)
     * is nonzero, whatever its sign.
     */
    public boolean hasTipValues(){
        return tipFkGpu != 0 || tipFkRss != 0 || tipFkPss != 0 || tipFkIon != 0
                || tipAbRss != 0 || tipAbPss != 0 || tipAbIon != 0 || tipAbGpu != 0;
    }

    /**
     * Builds a single line of name=value columns: dev_type and trend_support are padded to width
     * 4, and every other field to width 7.
     */
    public String toDetailString(){
        StringBuilder sb = new StringBuilder();
        sb.append(" dev_type=").append(CommonUtils.padStringRight(devType,4));
        sb.append(" trend_support=").append(CommonUtils.padLongRight(trendSupport,4));
        sb.append(" trend_pss=").append(CommonUtils.padLongRight(trendPss,7));
        sb.append(" rss=").append(CommonUtils.padLongRight(rss, 7));
        sb.append(" pss=").append(CommonUtils.padLongRight(pss, 7));
        sb.append(" ion=").append(CommonUtils.padLongRight(ion, 7));
        sb.append(" gpu=").append(CommonUtils.padLongRight(gpu, 7));
        sb.append(" vss32=").append(CommonUtils.padLongRight(vss32, 7));
        sb.append(" shmem=").append(CommonUtils.padLongRight(shmem, 7));
        sb.append(" tla_delta=").append(CommonUtils.padLongRight(tlaDelta, 7));
        sb.append(" tip_fk_rss=").append(CommonUtils.padLongRight(tipFkRss, 7));
        sb.append(" tip_fk_pss=").append(CommonUtils.padLongRight(tipFkPss, 7));
        sb.append(" tip_fk_gpu=").append(CommonUtils.padLongRight(tipFkGpu, 7));
        sb.append(" tip_fk_ion=").append(CommonUtils.padLongRight(tipFkIon, 7));
        sb.append(" tip_ab_rss=").append(CommonUtils.padLongRight(tipAbRss, 7));
        sb.append(" tip_ab_pss=").append(CommonUtils.padLongRight(tipAbPss, 7));
        // tip_ab_gpu is printed before tip_ab_ion, which is the reverse of the field declaration
        // order.
        sb.append(" tip_ab_gpu=").append(CommonUtils.padLongRight(tipAbGpu, 7));
        sb.append(" tip_ab_ion=").append(CommonUtils.padLongRight(tipAbIon, 7));

        // The proc_config block appears only when the map has entries, for example " proc_config=[
        // a|1|2 b|3|4 ]".
        if(!procConfig.isEmpty()){
            sb.append(" proc_config=[");
            procConfig.forEach((k,v) -> {
                sb.append(" ").append(k).append("|").
                    append(v.first).append("|").append(v.second);
            });
            sb.append(" ]");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AppMemWaterMark{");
        sb.append(" dev_type=").append(devType);
        sb.append(" trend_support=").append(trendSupport);
        sb.append(" trend_pss=").append(trendPss);
        sb.append(" rss=").append(rss);
        sb.append(" pss=").append(pss);
        sb.append(" ion=").append(ion);
        sb.append(" gpu=").append(gpu);
        sb.append(" vss32=").append(vss32);
        sb.append(" shmem=").append(shmem);
        sb.append(" tla_delta=").append(tlaDelta);
        sb.append(" tip_fk_rss=").append(tipFkRss);
        sb.append(" tip_fk_pss=").append(tipFkPss);
        sb.append(" tip_fk_gpu=").append(tipFkGpu);
        sb.append(" tip_fk_ion=").append(tipFkIon);
        sb.append(" tip_ab_rss=").append(tipAbRss);
        sb.append(" tip_ab_pss=").append(tipAbPss);
        sb.append(" tip_ab_gpu=").append(tipAbGpu);
        sb.append(" tip_ab_ion=").append(tipAbIon);

        if(!procConfig.isEmpty()){
            sb.append(" proc_config=[");
            procConfig.forEach((k,v) -> {
                sb.append(" ").append(k).append("|").
                        append(v.first).append("|").append(v.second);
            });
            sb.append(" ]");
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * With a null config every field keeps its default, so the result matches the no-argument
     * constructor.
     */
    public AppMemWaterMark(AppMemWaterMark config){
        if(config != null){
            this.devType = config.devType;
            this.tipFkRss = config.tipFkRss;
            this.tipFkPss = config.tipFkPss;
            this.tipFkGpu = config.tipFkGpu;
            this.tipFkIon = config.tipFkIon;
            this.tipAbRss = config.tipAbRss;
            this.tipAbPss = config.tipAbPss;
            this.tipAbIon = config.tipAbIon;
            this.tipAbGpu = config.tipAbGpu;
            this.rss = config.rss;
            this.pss = config.pss;
            this.ion = config.ion;
            this.gpu = config.gpu;
            this.vss32 = config.vss32;
            this.shmem = config.shmem;
            this.tlaDelta = config.tlaDelta;
            // putAll adds the source entries to this instance's own map, so later puts or removes
            // on the source map do not change this copy.
            this.procConfig.putAll(config.procConfig);
            this.trendSupport = config.trendSupport;
            this.trendPss = config.trendPss;
        }
    }
}
