/*
 * Caches effect bitmaps by numeric id in a static Cache, keyed by the id as a decimal string. On
 * first use, get loads /eff/g<id>.png. If that resource is missing, it sends message 110 with the
 * id over Network, notifies Game, and caches an empty Bitmap in the meantime. Each hit refreshes
 * lastUsed, and expire evicts entries that have been idle too long.
 */
package unnamed;

import java.util.Enumeration;

public final class EffectCache
{
    public static Cache cache = new Cache();

    public long lastUsed;  // ms
    public Bitmap sprite;

    private EffectCache(int id)
    {
        sprite = Bitmap.load((new StringBuffer()).append("/eff/g").append(id).append(".png").toString());
        if(sprite == null || sprite.image == null)
        {
            Bitmap image = new Bitmap();
            // The empty Bitmap stays cached until expire or clearAll drops it, so get does not
            // repeat the request on every call.
            Network.getInstance().send((byte)110, (short)id);
            Game.dataRequested(id);
            sprite = image;
        }
        lastUsed = Game.currentTime;
    }

    public EffectCache()
    {
    }

    public static Bitmap get(int id)
    {
        EffectCache cachedeffect;
        if((cachedeffect = (EffectCache)cache.get(String.valueOf(id))) == null)
        {
            cachedeffect = new EffectCache(id);
            cache.put(String.valueOf(id), cachedeffect);
        } else
        {
            cachedeffect.lastUsed = Game.currentTime;
        }
        return cachedeffect.sprite;
    }

    // drops effects unused for more than a minute
    public static void expire()
    {
        for(Enumeration enumeration = cache.map.keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            EffectCache cachedeffect = (EffectCache)cache.get(key);
            // Idle time is compared in whole seconds. 61000 ms gives 61, which is over 60, so the
            // entry is evicted; 60999 ms gives 60, so it is kept.
            if((Game.currentTime - cachedeffect.lastUsed) / 1000L > 60L)
            {
                cache.remove((Object)key);
            }
        }

    }

    public static void clearAll()
    {
        cache.map.clear();
    }
}
