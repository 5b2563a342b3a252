package game;

import java.io.DataInputStream;
import java.io.InputStream;

// Handles loading, managing and executing conditional scripts and timers for the game
public final class ScriptPlayer
{
    // Resource path and the id of the loaded script
    private static String resourcePath = "/SKME";
    /**
     * Stays -1 until a load reaches its end without an exception.
     */
    private static int loadedScript = -1;
    // Main data structure holding the script logic:
    // [0=conditions, 1=actions][Script ID][Entry][Parameters]
    private static short[][][][] scripts;
    // Flags marking scripts whose conditions contain a separator entry (id 0)
    private static boolean[] hasSeparator;
    // Script variables
    public static byte[] variables;
    // Timer counters for managing timed events in the script
    private static long[] timers;
    // Execution status of each script
    private static boolean[] active;
    // Number of main and non-inheriting scripts
    private static int trackCount;
    private static int headerSize;
    private static int constCount;
    /**
     * Counts advance calls. Condition 3 uses it.
     */
    private static int tick;
    // Current in-game time (used for timers)
    private static int time = 0;

    // Resets the script player state and reactivates all scripts
    public static final void reset()
    {
        // Needs load to have run first, because load allocates timers and active. There are 7
        // timers, matching that allocation.
        time = 0;
        // Clear all active timers
        for (int i = 0; i < 7; i++)
        {
            timers[i] = 0;
        }
        for (int j = 0; j < trackCount; j++)
        {
            active[j] = true;
        }
    }

    // Saves the state of the script player (variables 16 bytes)
    public static final void saveState(int[] buffer, int offset)
    {
        // buffer[6] gets the script id whatever offset is. The 16 variables go to offset + 1
        // through offset + 16.
        offset++;
        // Save the id of the loaded script
        buffer[6] = loadedScript;
        // Save all script variables
        for (int i = 0; i < 16; i++)
        {
            buffer[offset++] = variables[i];
        }
    }

    // Restores the state of the script player from a saved buffer
    public static final int restoreState(int[] buffer, int offset)
    {
        offset++;
        // The saved script id is only returned, not loaded here. variables must already exist,
        // since only load allocates it.
        int savedScript = buffer[6];
        // Restore all saved variables
        for (int i = 0; i < 16; i++)
        {
            variables[i] = (byte)buffer[offset++];
        }
        return savedScript;
    }

    // Loads the script resource file(s) based on the specified ID
    public static final void load(int scriptID)
    {
        // Reset the scripts container to force re-load
        scripts = null;
        scripts = new short[2][][][]; // [0=conditions, 1=actions]
        
        // Initialize timers and variables if not already done
        if (timers == null)
        {
            // Timers and variables are created once and kept across script loads.
            timers = new long[7];
        }
        if (variables == null)
        {
            variables = new byte[16];
        }
        
        // File format: [HeaderSize (byte)][ConstCount (byte)] followed by per-script counts and offset tables
        // Each entry: [Parameter Count * 2 + short flag (byte)][Parameters (byte or short)]...
        InputStream rs = GameCanvas.getResourceStream(resourcePath);
        DataInputStream dis = new DataInputStream(rs);
        
        try
        {
            // Load metadata (Table of Contents)
            headerSize = dis.readUnsignedByte(); // Table Offset
            constCount = dis.readUnsignedByte(); // Main/Constant Scripts Count
            
            // Byte 2 + scriptID holds this script's track count, which is added to the shared main
            // scripts.
            dis.skipBytes(scriptID);
            
            trackCount = constCount + dis.readUnsignedByte(); // Total Scripts Count
            
            // Allocate separator flags (one per script)
            hasSeparator = new boolean[trackCount];
            // This skip lands on byte headerSize + 1, where the offset table starts. For example,
            // headerSize 10 and scriptID 2 read the count at byte 4, mainOffset at 11, mainEnd at
            // 13 and this id's offset at 19.
            dis.skipBytes(headerSize - scriptID - 2);
            
            int mainOffset = dis.readUnsignedShort();
            int mainEnd = dis.readUnsignedShort();         
            
            // The short read next is this id's offset. Its distance from mainEnd is skipped once
            // the main scripts have been read, which assumes that reading them stops at mainEnd.
            dis.skipBytes(scriptID << 1); // Skip previous offsets
            
            // Bytes from the end of the main scripts to this script ID's tracks
            int scriptSkip = dis.readUnsignedShort() - mainEnd;
            
            // Skip to the actual start of data
            dis.skipBytes(mainOffset - (headerSize + 7 + (scriptID << 1)));
            
            // Read main and non-inheriting scripts
            for (int type = 0; type < 2; type++)
            {
                if (type == 1)
                {
                    // Moves on to this id's own scripts.
                    dis.skipBytes(scriptSkip);
                }
                
                for (int k = 0; k < 2; k++)
                {
                    // First pass: main scripts; second pass: non-inheriting scripts
                    if (type == 0)
                    {
                        // Allocated only on the main pass with room for every track. The second
                        // pass fills slots constCount to trackCount - 1.
                        scripts[k] = new short[trackCount][][];
                    }
                    
                    // File order: main conditions, main actions, then this id's conditions and
                    // actions.
                    for (int j = type == 0 ? 0 : constCount; j < (type == 0 ? constCount : trackCount); j++)
                    {
                        scripts[k][j] = new short[dis.readUnsignedByte()][];
                        
                        for (int entry = 0; entry < scripts[k][j].length; entry++)
                        {
                            int paramCount = dis.readUnsignedByte();
                            // Low bit set means each parameter is a short, clear means a signed
                            // byte. The count is the rest, e.g. 7 gives 3 shorts and 6 gives 3
                            // bytes. Parameter 0 is the command id. An entry whose id is 0 among
                            // the conditions marks its script as grouped.
                            scripts[k][j][entry] = new short[paramCount >> 1];
                            
                            for (int param = 0; param < scripts[k][j][entry].length; param++)
                            {
                                // Check if parameter is short (bit LSB set) or byte
                                if ((paramCount & 1) != 0)
                                    scripts[k][j][entry][param] = dis.readShort();
                                else
                                    scripts[k][j][entry][param] = dis.readByte();
                                
                                // Mark a script whose conditions contain a separator (id 0)
                                if (k == 0 && param == 0 && scripts[k][j][entry][param] == 0)
                                    hasSeparator[j] = true;
                            }
                        }
                    }
                }
            }
            dis.close();
            
            // Initialize active status
            if (active == null)
            {
                // On the first load every track starts active.
                active = new boolean[trackCount];
                for (int q = 0; q < trackCount; q++)
                {
                    active[q] = true;
                }
            }
            else
            {
                // On later loads the main scripts keep their active state, and this id's scripts
                // start active.
                boolean[] old = active;
                active = new boolean[trackCount];
                for(int q = 0; q < trackCount; q++)
                {
                    if(q < constCount)
                    {
                        active[q] = old[q];
                    }
                    else
                    {
                        active[q] = true;
                    }
                }
            }
            
            // Save the currently loaded script index
            loadedScript = scriptID;
        }
        catch (Exception e)
        {
            // Loading errors are ignored
        }
    }

    // The main script evaluation/execution loop called every frame
    // Updates the time and evaluates all scripts
    public static final void advance(int deltaTime)
    {
        // Update time and tick counter
        time += deltaTime;
        // Incremented before evaluation, so condition 3 fails on the first two calls.
        tick++;
        
        // Any exception ends this call's evaluation silently, and later scripts wait for the next
        // call.
        try
        {
            // Set by an action to let the following scripts run in the same call
            boolean continueScan = false;
            
            // Iterate over all loaded scripts (both main and non-inheriting)
            for (int i = 0; i < trackCount; i++)
            {
                // Skip scripts that are marked as inactive
                if (!active[i])
                {
                    // An empty condition list passes, so the script's actions run.
                    continue;					
                }
                
                // Conditions are met by default, each condition may override the result
                boolean conditionMet = true;
                // Whether the conditions are split into groups by separators
                boolean grouped = hasSeparator[i];
                // Get the condition script for the current track
                short[][] scriptCond = scripts[0][i];
                
                // EXECUTING SCRIPT CONDITIONS
                for (int cindex = 0; cindex < scriptCond.length; cindex++)
                {
                    // Inside a failed group only separators are evaluated
                    if (!grouped || conditionMet || scriptCond[cindex][0] == 0)
                    {
                        // Execute the current condition based on its ID
                        switch (scriptCond[cindex][0])
                        {
                        // Parameters: [1] variable index, [2] operation, [3] value.
                        case 4:
                            // Compare a variable value with the parameter
                            conditionMet = ScriptPlayer.compare(variables[scriptCond[cindex][1]], scriptCond[cindex][3], scriptCond[cindex][2]);
                            break;
                            
                        // Timers hold an absolute time. A timer never set (0) counts as expired,
                        // and an expired one is reset to 0, so it stays expired.
                        case 5:
                            // Check if the timer has expired
                            if (timers[scriptCond[cindex][1]] > time)
                            {
                                conditionMet = false;
                            }
                            else
                            {
                                // Reset the expired timer
                                timers[scriptCond[cindex][1]] = 0;
                            }
                            break;
                            
                        // With separators the groups act as alternatives and each group's
                        // conditions must all pass. A group that passes ends the check.
                        case 0:
                            // Separator: stop if the preceding group passed, else start a new group
                            if (conditionMet)
                            {
                                // Exit condition loop
                                cindex = scriptCond.length;
                            }
                            else
                            {
                                conditionMet = true;
                            }
                            break;
                            
                        case 1:
                            // Always fails
                            conditionMet = false;
                            break;
                            
                        case 2:
                            // Always passes
                            conditionMet = true;
                            break;
                            
                        case 3:
                            // Fails during the first ticks
                            if (tick < 3)
                            {
                                conditionMet = false;
                            }
                            break;
                            
                        // Reads the track at index i - 1, so it needs a track before this one.
                        case 6:
                            // Fails while the previous script is still active
                            if (active[i - 1])
                            {
                                conditionMet = false;
                            }
                            break;
                            
                        // Parameter order differs from case 4: [1] is the operation and [2] the
                        // value.
                        case 7:
                            // Compare the loaded script index with the parameter
                            conditionMet = ScriptPlayer.compare(loadedScript, scriptCond[cindex][2], scriptCond[cindex][1]);
                            break;
                            
                        // Ids above 7 are handled by WorldScreen.
                        default:
                            // Delegate to WorldScreen for custom commands
                            conditionMet = WorldScreen.checkCondition(scriptCond[cindex]);
                            break;
                        }
                        
                        // Without separators the first failed condition ends the check
                        if (!conditionMet && !grouped)
                        {
                            break;
                        }
                    }
                }
                
                // EXECUTING SCRIPT ACTIONS
                
                // If the condition check passed
                if (conditionMet)
                {
                    // Disable the script after successful condition check and before action
                    active[i] = false; 
                    
                    // Get the action script for the current track
                    short[][] scriptAction = scripts[1][i];
                    // active[i] is cleared before the actions, so action 1 can re-enable it. A
                    // load run by an action copies this cleared state for main scripts.
                    short[] action;
                    
                    // Iterate over all actions for the current track
                    for (int aindex = 0; aindex < scriptAction.length; aindex++)
                    {
                        // Execute the current action based on its ID
                        switch ((action=scriptAction[aindex])[0])
                        {  
                        case 0: // do_nothing
                            break;
                            
                        case 1:
                            // Keep the script active
                            active[i] = true;
                            break;
                            
                        // For example, at time 5000 a duration of 300 expires once time reaches
                        // 5300. The duration is a short, at most 32767.
                        case 4: // set timer
                            // Set the timer value (timer ID, duration param)
                            timers[action[1]] = time + action[2];
                            break;
                            
                        // This track's remaining actions still run from the old array held in
                        // scriptAction. Later tracks in this call use the new tables.
                        case 5: // load_script
                            // Load the script ID specified by the action param
                            load(action[1]);
                            break;
                            
                        // The flag is reset after each firing track, so every track that wants the
                        // scan to go on must set it again.
                        case 2:
                            // Continue with the following scripts in this call
                            continueScan = true;
                            break;
                            
                        // The value is cut to a byte, e.g. 300 becomes 44.
                        case 3: // set variable
                            // Set value of variable (variable ID, value param)
                            variables[action[1]] = (byte)action[2];
                            break;
                            
                        default:
                            // Delegate to WorldScreen for custom action commands
                            WorldScreen.runCommand(action);
                            break;
                        }						
                    }
                    
                    // Stop after this script unless an action asked to continue
                    if (!continueScan)
                    {
                        // By default at most one track fires per call, and later tracks wait for
                        // the next call.
                        return;
                    }
                    continueScan = false;
                }
            }
        }
        catch (Exception e)
        {
            // Catch any unexpected exceptions during execution
        }
    }

    // Compares two integer values based on a specific operation ID
    public static final boolean compare(int valueA, int valueB, int operation)
    {
        boolean result = false;
        
        switch (operation)
        {
        case 0: // <
            result = valueA < valueB;
            break;
        case 1: // ==
            result = valueA == valueB;
            break;
        case 2: // >
            result = valueA > valueB;
            break;
        // Operation 3 and any other unknown value both mean "not equal".
        default: // !=
            result = valueA != valueB;
            break;
        }
        
        return result;
    }
}
