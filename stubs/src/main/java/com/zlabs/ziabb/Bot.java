// Stand-in for the bot builder's bot.
package com.zlabs.ziabb;

/**
 * A bot with a memory of what each user has told it.
 */
public class Bot
{
    private final BotMemory memory = new BotMemory();

    public BotMemory getMemory()
    {
        return memory;
    }
}
