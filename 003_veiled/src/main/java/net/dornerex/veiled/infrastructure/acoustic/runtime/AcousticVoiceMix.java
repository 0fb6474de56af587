/*
 * Gains for crossfading a voice from a source cost to a target cost as progress goes from 0 to 1.
 * A cost of -1 gives zero gain. The source fades linearly to its limit, scaled by 1-progress. The
 * target is full up to clearCost and falls linearly to zero at outerCost, scaled by progress.
 * Example: target 40, clear 20, outer 60, progress 0.5 gives falloff 0.5 and gain 0.25. With
 * farLowPassAlpha 0.2, lowPassAlpha is 1-0.5*0.5*0.8 = 0.8.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public record AcousticVoiceMix(int sourceCost,int sourceLimit,int targetCost,int clearCost,int outerCost,
                               double farLowPassAlpha,double progress) {
    public AcousticVoiceMix {
        // Rejects costs outside -1..256, a limit outside 0..256, outer not above clear, and
        // non-finite values or values outside their ranges.
        if(sourceCost<-1||sourceCost>256||sourceLimit<0||sourceLimit>256||targetCost<-1||targetCost>256||
                clearCost<0||outerCost<=clearCost||outerCost>256||!Double.isFinite(farLowPassAlpha)||
                farLowPassAlpha<=0||farLowPassAlpha>1||!Double.isFinite(progress)||progress<0||progress>1)
            throw new IllegalArgumentException("Invalid voice transition");
    }

    public double sourceGain() {
        return sourceCost<0||sourceCost>=sourceLimit||progress>=1
                ?0:(1-progress)*(1-(double)sourceCost/sourceLimit);
    }

    public double targetGain() {
        if(targetCost<0||targetCost>=outerCost) return 0;
        double falloff=targetCost<=clearCost?1
                :(double)(outerCost-targetCost)/(outerCost-clearCost);
        return progress*falloff;
    }

    public double gain() { return sourceGain()+targetGain(); }

    public double lowPassAlpha() {
        if(targetCost<0||targetCost<=clearCost) return 1;
        double distance=Math.clamp((double)(targetCost-clearCost)/(outerCost-clearCost),0,1);
        return 1-progress*distance*(1-farLowPassAlpha);
    }
}
