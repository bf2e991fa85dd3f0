/*
 * Loads map event scripts from text resources and interprets them one row at a time. matchEvent
 * starts the first enabled automatic event whose area overlaps a given rectangle, startEvent
 * resets the interpreter, and update walks the current event's rows, passing each to
 * executeCommand. Instant commands call finishStep, which moves lineIndex on so the same update
 * pass reaches the next row; commands that open dialogs, battles, shops or timed effects leave the
 * row pending until finishStep is called again. Condition commands record a pass or fail that
 * finishStep folds into branchState. Rows of '{' and '}' push and trim per-depth enable flags in
 * condStack, and rows inside a failed block are skipped. When lineIndex passes the last row, a
 * non-looping event with a positive id has its flag set and the interpreter stops.
 */
import java.util.Vector;

public final class EventScript {
   /**
    * True from startEvent until endEvent; while set, matchEvent, runEvent and startEvent ignore
    * new triggers.
    */
   public boolean running;
   /**
    * Events accepted by loadEvents for the current phase; null when the file is missing or no
    * event qualified.
    */
   public ScriptTask[] events;
   /**
    * Event most recently triggered or suppressed by matchEvent; it is kept while the player stays
    * in its area, so that event does not fire again on every check.
    */
   private ScriptTask lastEvent;
   /**
    * Result of the latest matchEvent scan; null when nothing matched.
    */
   private ScriptTask matchedEvent;
   /**
    * Script being interpreted; endEvent sets it to null.
    */
   ScriptTask currentEvent;
   /**
    * Set by the move-to-position command. While it is set, matchEvent records a matched event as
    * already seen instead of running it, and it is cleared only once a scan matches no event.
    */
   private boolean teleported;
   public boolean paused;
   ScriptTask nextEvent;
   /**
    * Compared with the first argument of the battle-result condition; startEvent resets it to 0.
    */
   byte resultId;
   /**
    * Set together with repeatLeft by the repeat command. update lowers it by one as each new row
    * begins, and finishStep(1) advances only while it is above zero.
    */
   private short repeatCount;
   /**
    * Lowered by finishStep modes 0 and 2; mode 2 advances the row only once it reaches zero.
    */
   private short repeatLeft;
   /**
    * Outcome of the latest completed condition; a '{' row stores it as the new block's enable
    * flag, and startEvent sets it to true.
    */
   private boolean branchState;
   // 1 = the last condition held, 2 = it failed; folded into branchState by finishStep
   private byte conditionState;
   public boolean mustLose;
   boolean storyBattle;
   /**
    * update does nothing while this is false; endEvent clears it together with running.
    */
   public boolean active;
   /**
    * Index of the script row to run next; finishStep and comment skipping advance it.
    */
   short lineIndex;
   /**
    * Highest row already started. update runs a row only when lineIndex exceeds this, so a row
    * left pending is not run again on later ticks.
    */
   private short lastLine = -1;
   private boolean waiting;
   /**
    * Start time in milliseconds and length of the current pause, set by the pause command and
    * checked at the top of update.
    */
   private long waitStart;
   private short waitDuration;
   private boolean inBlockComment;
   // pairs of (block depth, 1 if the block runs / 0 if skipped)
   private short[] condStack;
   /**
    * Brace nesting level of the current row: '{' raises it and '}' lowers it, but never below 0.
    */
   private short depth;
   // pairs of (block depth, chosen option)
   private String[] choices;
   /**
    * Shared by all instances; the auto-event command loads it from autoEvent.bin on first use.
    */
   public static ScriptTask[] autoEvents;
   int slotIndex;
   int slotCount;
   public byte slotType;
   boolean touching;
   ScriptTask touchedEvent;
   int blinkPhase;
   int blinkTicks;

   /**
    * Stores the chosen option under the current depth, either overwriting that depth's entry or
    * appending a new pair. Example: at depth 1 with choices ["0","A"], putChoice("B") grows the
    * array to ["0","A","1","B"], and a second call at depth 1 only replaces "B". Keys are depth
    * numbers kept as text, so getChoice and the '}' handler parse them back before comparing.
    */
   public final void putChoice(String choice) {
      int i;
      if (this.choices == null) {
         this.choices = new String[2];
         this.choices[0] = String.valueOf(this.depth);
         this.choices[1] = choice;
      } else {
         for(i = 0; i < this.choices.length; i += 2) {
            if (this.choices[i].equals(String.valueOf(this.depth))) {
               this.choices[i + 1] = choice;
               return;
            }
         }

         // No entry exists for this depth yet, so the pairs are copied into an array two slots
         // longer and the new pair fills the end.
         String[] grown = new String[this.choices.length + 2];
         System.arraycopy(this.choices, 0, grown, 0, this.choices.length);
         grown[grown.length - 2] = String.valueOf(this.depth);
         grown[grown.length - 1] = choice;
         this.choices = grown;
      }

   }

   /**
    * Returns the option stored for the current depth, or null when nothing was chosen at this
    * level. The option-chosen condition uses this, so a choice made inside a block can no longer
    * be seen once '}' has trimmed that depth's entry.
    */
   private String getChoice() {
      for(int i = 0; this.choices != null && i < this.choices.length - 1; i += 2) {
         if (TextUtil.parseInt(this.choices[i]) == this.depth) {
            return this.choices[i + 1];
         }
      }

      return null;
   }

   /**
    * Uses the same keyed-pair scheme as putChoice, on shorts: the flag for the current depth is
    * overwritten if an entry exists, and appended otherwise. The '{' handler calls it only after
    * raising depth, so the key is always the new block's depth.
    */
   private void setCondition(boolean enabled) {
      int i;
      if (this.condStack == null) {
         this.condStack = new short[2];
         this.condStack[0] = this.depth;
         this.condStack[1] = enabled ? (short)1 : 0;
      } else {
         for(i = 0; i < this.condStack.length; i += 2) {
            if (this.condStack[i] == this.depth) {
               this.condStack[i + 1] = enabled ? (short)1 : 0;
               return;
            }
         }

         short[] grown = new short[this.condStack.length + 2];
         System.arraycopy(this.condStack, 0, grown, 0, this.condStack.length);
         grown[grown.length - 2] = this.depth;
         grown[grown.length - 1] = enabled ? (short)1 : 0;
         this.condStack = grown;
      }

   }

   /**
    * Rebuilds events from a text resource. It reads the count under eventAmount, then for each n
    * from 1 upward it extracts the section between "eventN:" and "eventNEnd" and reads that
    * section's fields. events is nulled first, so a missing file or no qualifying event leaves it
    * null instead of holding the previous list.
    */
   public final void loadEvents(String path, int phase) {
      this.events = null;
      String text;
      if ((text = TextUtil.readText(path)) == null) {
         return;
      }

      Vector list = new Vector();
      short amount = TextUtil.getShort(text, "eventAmount");

      for(int n = 0; n < amount; ++n) {
         String block;
         // A missing section is skipped, so a count larger than the number of sections only costs
         // extra lookups.
         if ((block = TextUtil.extractSection(text, "event" + (n + 1) + ":", "event" + (n + 1) + "End")) != null) {
            short id = TextUtil.getShort(block, "id");
            byte type = TextUtil.getByte(block, "type");
            short[] phases = TextUtil.getShortArray(block, "phase");
            String name = TextUtil.getString(block, "name");
            short[] area = TextUtil.getShortArray(block, "area");
            boolean auto = TextUtil.getBool(block, "auto");
            boolean loop = TextUtil.getBool(block, "loop");
            boolean enable = TextUtil.getBool(block, "enable");
            String[][] script = TextUtil.parseRows(block, "script:", "scriptEnd", null);
            // An event is kept only if it has an area and either lists no phases or lists this
            // phase. For example, phases {2,3} is kept for phase 3 and dropped for phase 1.
            // matchEvent reads area[0] to area[3] of every kept event, and this check keeps area
            // non-null for it.
            if (area != null && (phases == null || phases != null && TextUtil.contains(phases, phase))) {
               ScriptTask task;
               (task = new ScriptTask()).id = id;
               task.type = type;
               task.name = name;
               task.area = area;
               task.auto = auto;
               task.loop = loop;
               task.enabled = enable;
               task.scripts = script;
               list.addElement(task);
            }
         }
      }

      // With no qualifying event the array is not created and events stays null, which matchEvent
      // checks before looping.
      if (list.size() > 0) {
         this.events = new ScriptTask[list.size()];
         list.copyInto(this.events);
      }

   }

   /**
    * Finds the first event, in file order, whose area overlaps the given rectangle and that is
    * enabled, automatic and not yet flagged as done. It runs that event only when it differs from
    * lastEvent. It does nothing while a script runs, when area is null, or when partyRoles[0] is
    * null. Staying inside one area across calls therefore fires its event once, and a scan with no
    * match clears lastEvent, so re-entering the area fires the event again unless its flag has
    * been set.
    */
   public final void matchEvent(short[] area) {
      if (!this.running && area != null) {
         if (GameState.partyRoles[0] != null) {
            ScriptTask found = null;
            for(int i = 0; this.events != null && i < this.events.length; ++i) {
               if (TextUtil.rectsOverlap(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3], area[0], area[1], area[2], area[3]) && this.events[i].enabled && this.events[i].auto && !GameState.hasFlag(this.events[i].id)) {
                  found = this.events[i];
                  break;
               }
            }

            this.matchedEvent = found;
            if (this.matchedEvent != null) {
               // After a teleport, the matched event is recorded as seen and not run, so landing
               // inside an event area does not trigger it.
               if (this.teleported) {
                  this.lastEvent = this.matchedEvent;
               }

               if (this.lastEvent == null) {
                  this.lastEvent = this.matchedEvent;
                  if (this.lastEvent.auto && this.lastEvent.enabled) {
                     this.runEvent(this.lastEvent);
                  }
               } else if (this.lastEvent != this.matchedEvent) {
                  this.lastEvent = null;
                  this.lastEvent = this.matchedEvent;
                  if (this.lastEvent.auto && this.lastEvent.enabled) {
                     this.runEvent(this.lastEvent);
                  }
               }
            } else {
               // Leaving every area forgets the last event and ends the teleport suppression.
               this.lastEvent = null;
               if (this.teleported) {
                  this.teleported = false;
               }
            }
         }
      }
   }

   /**
    * Starts the task only when no script is running and the task is automatic; startEvent repeats
    * the running check.
    */
   private void runEvent(ScriptTask task) {
      if (!this.running) {
         if (task.auto) {
            this.startEvent(task);
         }

      }
   }

   /**
    * Opens a text box for args[pos], with an optional style byte in args[pos+1] (default 0).
    * Styles 0 and 1 get a box five lines tall plus 10 pixels, centred vertically; style 2 gets a
    * one-line box at y=5; any other style keeps top 30 and height 0. Example: canvas height 320
    * and lineHeight 16 give boxHeight 90 and top (320-90)/2 = 115. A null args shows nothing.
    */
   private static void showText(String[] args, int pos) {
      if (args != null) {
         byte style = 0;
         if (pos + 1 < args.length) {
            style = TextUtil.parseByte(args[pos + 1]);
         }

         int top = 30;
         int boxHeight = 0;
         if (style == 0 || style == 1) {
            boxHeight = 5 * TextUtil.lineHeight + 10;
            top = (GameCanvas.instance.height - boxHeight) / 2;
         } else if (style == 2) {
            boxHeight = TextUtil.lineHeight + 2;
            top = 5;
         }

         GameCanvas.instance.showDialog(args[pos], style, top, boxHeight, 1);
      }
   }

   /**
    * Makes task the current script and resets all interpreter state: row position, result id,
    * depth, choice and condition stacks, branch state and repeat counters. The call is ignored
    * while another script runs, so the task is dropped, not queued. The leader or the whole party
    * is halted before the first row runs.
    */
   public final void startEvent(ScriptTask task) {
      if (!this.running) {
         this.running = true;
         this.currentEvent = task;
         this.lineIndex = 0;
         this.lastLine = -1;
         this.resultId = 0;
         this.depth = 0;
         this.choices = null;
         this.condStack = null;
         // partyRoles entries are used here without null checks, so the party array must be fully
         // populated when an event starts.
         if (MapScreen.autoMove) {
            GameState.partyRoles[0].land(GameState.partyRoles[0].x, GameState.partyRoles[0].y, GameState.partyRoles[0].direction);
         } else {
            for(int i = 0; i < GameState.partyRoles.length; ++i) {
               GameState.partyRoles[i].stopAnimation(0);
            }
         }

         // A fresh script behaves as if the last condition passed, so a '{' with no condition
         // before it opens an enabled block.
         this.branchState = true;
         this.conditionState = 0;
         this.repeatCount = 0;
         this.repeatLeft = 0;
         this.active = true;
      }
   }

   /**
    * Stops the interpreter without setting the event's flag. update sets the flag itself before
    * calling this when the script runs off its end, while the end-script command calls this
    * directly.
    */
   private void endEvent() {
      this.active = false;
      this.currentEvent = null;
      this.running = false;
   }

   /**
    * Runs once per tick. It scans the rows and executes the one at lineIndex if that row has not
    * started yet. Instant commands advance lineIndex through finishStep, so the scan reaches the
    * following row in the same pass. As a result, a run of instant rows completes in a single call
    * and stops at the first row that leaves itself pending. After the scan, having moved past the
    * last row finishes the event.
    */
   public final void update() {
      if (this.active) {
         if (this.waiting) {
            // A pause holds the whole script until more than waitDuration milliseconds have
            // passed, then advances past the pause row. Example: with waitDuration 500, the script
            // resumes on the first tick at which 501 ms or more have elapsed.
            if (System.currentTimeMillis() - this.waitStart <= this.waitDuration) {
               return;
            }

            this.waiting = false;
            this.finishStep(0);
         }

         // The scan also stops if a command ends the event, because endEvent nulls currentEvent.
         for(int line = 0; this.currentEvent != null && this.currentEvent.scripts != null && line < this.currentEvent.scripts.length; ++line) {
            if (line == this.lineIndex && this.lineIndex > this.lastLine) {
               this.lastLine = this.lineIndex;
               // The repeat counter drops as each new row begins, before that row runs, so a
               // finishStep(1) inside the row sees the lowered value.
               if (this.repeatCount > 0) {
                  --this.repeatCount;
               }

               if (!this.inBlockComment) {
                  if (!this.currentEvent.scripts[line][0].startsWith("/*")) {
                     // continue bypasses the increment below: the command either advances the row
                     // itself or leaves it pending.
                     this.executeCommand(this.currentEvent.scripts[line], 0);
                     continue;
                  }

                  this.inBlockComment = true;
               } else if (this.currentEvent.scripts[line][0].startsWith("*/")) {
                  this.inBlockComment = false;
               }

               ++this.lineIndex;
            }
         }

         // Non-looping events with a positive id get their flag set here, so matchEvent ignores
         // them from then on; looping events, and those with id 0 or below, can fire again.
         if (this.currentEvent != null && this.currentEvent.scripts != null && this.lineIndex > this.currentEvent.scripts.length - 1) {
            if (this.currentEvent != null && !this.currentEvent.loop && this.currentEvent.id > 0) {
               GameState.setFlag(this.currentEvent.id);
            }

            this.endEvent();
         }

      }
   }

   /**
    * Dispatches one row: args[pos] is the command word and the following cells are its arguments.
    * A condition that passes calls this again with pos moved past its own arguments, so one row
    * can chain several conditions and end in an ordinary command. Most commands end with
    * finishStep(0). Those that start battles, dialogs, shops, animations or scene changes return
    * without it, and their row stays pending until finishStep is called again.
    */
   private void executeCommand(String[] args, int pos) {
      if (args[pos].equals("}")) {
         short cut;
         int i;
         if (this.condStack != null) {
            cut = -1;

            // Scanning down from the end and overwriting cut leaves the lowest pair index whose
            // key equals depth; that pair and every pair after it are dropped. Example: condStack
            // [0,1, 1,0, 2,1] at depth 2 gives cut 4, so the stack becomes [0,1, 1,0]. A cut of 0
            // empties the stack, and -1 (no match) changes nothing.
            for(i = this.condStack.length - 1; i > 0; i -= 2) {
               if (this.condStack[i - 1] == this.depth) {
                  cut = (short)(i - 1);
               }
            }

            if (cut > 0) {
               short[] trimmed = new short[cut];
               System.arraycopy(this.condStack, 0, trimmed, 0, trimmed.length);
               this.condStack = trimmed;
            } else if (cut == 0) {
               this.condStack = null;
            }
         }

         if (this.choices != null) {
            cut = -1;

            // The choices pairs are trimmed the same way, with their text keys parsed back to
            // numbers.
            for(i = this.choices.length - 1; i > 0; i -= 2) {
               if (TextUtil.parseInt(this.choices[i - 1]) == this.depth) {
                  cut = (short)(i - 1);
               }
            }

            if (cut > 0) {
               String[] trimmed = new String[cut];
               System.arraycopy(this.choices, 0, trimmed, 0, trimmed.length);
               this.choices = trimmed;
            } else if (cut == 0) {
               this.choices = null;
            }
         }

         // The floor of 0 stops an unmatched '}' from making depth negative.
         if (this.depth > 0) {
            --this.depth;
         }

         this.finishStep(0);
      } else if (args[pos].equals("{")) {
         // Depth is raised before setCondition so that the flag is keyed to the block being
         // opened.
         ++this.depth;
         this.setCondition(this.branchState);
         this.finishStep(0);
      } else {
         // a command is skipped while any enclosing block is disabled
         boolean enabled = true;
         if (this.condStack != null) {
            for(int i = 0; i < this.condStack.length - 1; i += 2) {
               // Keys deeper than the current depth are ignored; any enclosing or current block
               // flagged 0 disables the row. A skipped row advances with conditionState still 0,
               // so a disabled block leaves branchState as it was.
               if (this.condStack[i] <= this.depth && this.condStack[i + 1] == 0) {
                  enabled = false;
                  break;
               }
            }
         }

         if (!enabled) {
            this.finishStep(0);
         } else if (args[pos].equals("\u5bf9\u8bdd")) {
            GameCanvas.instance.world.showDialog(args, pos + 1);
            this.finishStep(1);
         } else if (args[pos].equals("\u6218\u6597")) {
            // Starts a battle from the remaining cells and leaves the row pending; unlike the next
            // branch, it does not set storyBattle.
            GameCanvas.instance.world.startBattleFromArgs(args, pos + 1);
         } else if (args[pos].equals("\u5267\u60c5\u6218\u6597")) {
            // Nothing in this class clears storyBattle once it is set here.
            this.storyBattle = true;
            GameCanvas.instance.world.startBattleFromArgs(args, pos + 1);
         } else if (args[pos].equals("\u6e05\u9664BOSS") || args[pos].equals("\u6e05\u9664\u654c\u4eba")) {
            // Two command words share this branch. Both remove the role whose id is in the next
            // cell, and neither advances the row.
            GameCanvas.instance.world.removeRole(TextUtil.parseInt(args[pos + 1]));
         } else if (args[pos].equals("\u590d\u6d3b\u89d2\u8272")) {
            // Takes the id out of removedRoleIds; the row is advanced through world.worldState,
            // not through this object's finishStep.
            int roleId = TextUtil.parseInt(args[pos + 1]);
            GameState.removedRoleIds = TextUtil.removeValue(GameState.removedRoleIds, roleId);
            GameCanvas.instance.world.worldState.finishStep(0);
         } else if (args[pos].equals("\u66f4\u65b0\u9636\u6bb5")) {
            GameState.chapter = TextUtil.parseByte(args[pos + 1]);
            this.finishStep(0);
         } else if (args[pos].equals("\u53bb\u9664\u4e8b\u4ef6")) {
            // Marks the given event id as done, so matchEvent skips that event; the next branch
            // clears the mark so the event can trigger again.
            GameState.setFlag(TextUtil.parseInt(args[pos + 1]));
            this.finishStep(0);
         } else if (args[pos].equals("\u52a0\u5165\u4e8b\u4ef6")) {
            GameState.clearFlag(TextUtil.parseInt(args[pos + 1]));
            this.finishStep(0);
         } else if (args[pos].equals("\u83b7\u53d6\u9053\u5177")) {
            // The count cell is optional; only one item is added when the row gives just the id.
            if (pos + 2 <= args.length - 1) {
               GameState.addItem(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]));
            } else {
               GameState.addItem(TextUtil.parseInt(args[pos + 1]), 1);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u83b7\u53d6\u6750\u6599")) {
            if (pos + 2 <= args.length - 1) {
               GameState.addMaterial(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]));
            } else {
               GameState.addMaterial(TextUtil.parseInt(args[pos + 1]), 1);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u83b7\u53d6\u88c5\u5907")) {
            // Equipment defaults to a count of 2 when no second cell is given, whereas items and
            // materials default to 1.
            if (pos + 2 <= args.length - 1) {
               GameState.addBagEquipment(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]));
            } else {
               GameState.addBagEquipment(TextUtil.parseInt(args[pos + 1]), 2);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u83b7\u53d6\u6280\u80fd")) {
            // With a role id and a skill id, the skill goes to that role if findRole locates it.
            // With only a skill id, the skill goes to the party leader. A row with no arguments
            // just advances.
            if (pos + 2 <= args.length - 1) {
               int roleId = TextUtil.parseInt(args[pos + 1]);
               byte skillId = TextUtil.parseByte(args[pos + 2]);
               Role role;
               if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
                  GameState.addSkillToRole(role, skillId);
               }
            } else if (pos + 1 <= args.length - 1) {
               GameState.addSkillToRole(GameState.partyRoles[0], TextUtil.parseInt(args[pos + 1]));
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6263\u9664\u6280\u80fd")) {
            // Accepts the same argument forms as the skill-grant command; after a removal, the
            // party's save copies are refreshed with syncRoleSaves.
            if (pos + 2 <= args.length - 1) {
               int roleId = TextUtil.parseInt(args[pos + 1]);
               byte skillId = TextUtil.parseByte(args[pos + 2]);
               Role role;
               if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
                  GameState.removeSkillFromRole(role, skillId);
                  GameState.syncRoleSaves(GameState.partyRoles);
               }
            } else if (pos + 1 <= args.length - 1) {
               GameState.removeSkillFromRole(GameState.partyRoles[0], TextUtil.parseInt(args[pos + 1]));
               GameState.syncRoleSaves(GameState.partyRoles);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u63d0\u793a\u4fe1\u606f")) {
            // The text box style is read from the cell after the message, and the row stays
            // pending.
            showText(args, pos + 1);
         } else if (args[pos].equals("\u6362\u573a\u666f")) {
            // Cells after the scene and entry cells are parsed as shorts and appended to
            // world.pendingStart before the scene change; the row stays pending.
            if (pos + 3 < args.length) {
               for(int i = pos + 3; i < args.length; ++i) {
                  GameCanvas.instance.world.pendingStart = TextUtil.append(GameCanvas.instance.world.pendingStart, TextUtil.parseShort(args[i]));
               }
            }

            changeScene(TextUtil.parseByte(args[pos + 1]), TextUtil.parseByte(args[pos + 2]));
         } else if (args[pos].equals("\u77ac\u79fb")) {
            // Moves a role to x and y, with an optional facing (-1 when absent). teleported is set
            // even when no role matches, so matchEvent will not fire the event area the leader
            // lands in.
            short roleId = TextUtil.parseShort(args[pos + 1]);
            short x = TextUtil.parseShort(args[pos + 2]);
            short y = TextUtil.parseShort(args[pos + 3]);
            byte facing = -1;
            if (pos + 4 < args.length) {
               facing = TextUtil.parseByte(args[pos + 4]);
            }

            this.teleported = true;
            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               role.x = x;
               role.y = y;
               // The leader's trail is rebuilt only when a facing was supplied.
               if (facing >= 0) {
                  role.setDirection(facing);
                  if (role == GameState.partyRoles[0]) {
                     role.buildTrail();
                  }
               }
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u8f6c\u5411")) {
            short roleId = TextUtil.parseShort(args[pos + 1]);
            byte facing = TextUtil.parseByte(args[pos + 2]);
            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               role.setDirection(facing);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u8d70\u52a8")) {
            try {
               short roleId;
               short modelIndex;
               // Roles whose model file name does not end in ".av" skip the walk, and the row
               // advances at once; a role id missing from the model list (index below 0) still
               // walks.
               if ((modelIndex = GameState.indexOfRoleId(roleId = TextUtil.parseShort(args[pos + 1]))) >= 0 && !GameState.roleModelNames[modelIndex].endsWith(".av")) {
                  this.finishStep(0);
                  return;
               }

               byte direction = TextUtil.parseByte(args[pos + 2]);
               Role role;
               if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
                  byte speed = 4;
                  // Directions 0 to 3 walk a step count in that direction, with an optional speed
                  // in cell pos+4 (default 4). Negative counts are passed on with turnWhileMoving
                  // cleared, and a count of 0 does not move the role. Directions 4 and above set
                  // axisX only for 4, then call startMove with three further cells and take the
                  // speed from cell pos+6.
                  if (direction < 4) {
                     role.setDirection(direction);
                     int steps = TextUtil.parseInt(args[pos + 3]);
                     if (pos + 4 < args.length) {
                        speed = TextUtil.parseByte(args[pos + 4]);
                     }

                     if (steps > 0) {
                        role.moveInDirection(steps, speed);
                     } else if (steps < 0) {
                        role.turnWhileMoving = false;
                        role.moveInDirection(steps, speed);
                     }
                  } else {
                     if (direction == 4) {
                        role.axisX = true;
                     } else {
                        role.axisX = false;
                     }

                     if (pos + 6 < args.length) {
                        speed = TextUtil.parseByte(args[pos + 6]);
                     }

                     role.startMove(TextUtil.parseInt(args[pos + 3]), TextUtil.parseInt(args[pos + 4]), TextUtil.parseInt(args[pos + 5]), speed);
                  }

                  // A found role uses mode 1, which advances only during a repeat run. A missing
                  // role uses mode 2, which counts repeatLeft down and advances when it reaches
                  // zero.
                  this.finishStep(1);
                  return;
               }

               this.finishStep(2);
            } catch (Exception ex) {
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u6218\u6597\u7ed3\u679c")) {
            // Passes when the row's value equals resultId. On a pass, conditionState becomes 1
            // only if no earlier condition in the same row set it, then the rest of the row runs
            // or the row ends. On a fail, conditionState becomes 2 and the row ends at once, so
            // chained conditions act as an AND. For example, with A passing and B failing, the row
            // ends with conditionState 2 and finishStep turns branchState false.
            if (TextUtil.parseInt(args[pos + 1]) == this.resultId) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u5bf9\u8bdd\u4e2d\u9009\u62e9")) {
            // Creates the dialog view if none exists, fills it with every remaining cell as an
            // option and opens it in choice mode. The row stays pending; the option-chosen
            // condition later reads whatever putChoice stored for the current depth.
            if (GameCanvas.instance.world.dialog == null) {
               GameCanvas.instance.world.dialog = new PagedTextView();
               GameCanvas.instance.world.dialog.resetScroll();
            }

            GameCanvas.instance.world.dialog.choices = new String[args.length - (pos + 1)];

            for(int i = pos + 1; i < args.length; ++i) {
               GameCanvas.instance.world.dialog.choices[i - (pos + 1)] = args[i];
            }

            GameCanvas.instance.world.dialog.mode = PagedTextView.MODE_CHOICE;
            GameCanvas.instance.world.dialogOpen = true;
            GameCanvas.instance.world.faceSpeaker();
            GameCanvas.instance.world.dialog.active = true;
         } else if (args[pos].equals("\u9009\u62e9\u4e86")) {
            String chosen;
            // Passes only if the option stored for the current depth equals the next cell; if no
            // option is stored, the condition fails.
            if ((chosen = this.getChoice()) != null && chosen.equals(args[pos + 1])) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u52a0\u5165\u4efb\u52a1")) {
            // Task ids are parsed as bytes for both adding and removing.
            GameState.addTask(TextUtil.parseByte(args[pos + 1]));
            this.finishStep(0);
         } else if (args[pos].equals("\u79fb\u9664\u4efb\u52a1")) {
            GameState.removeTask(TextUtil.parseByte(args[pos + 1]));
            this.finishStep(0);
         } else if (args[pos].equals("\u6709\u4efb\u52a1")) {
            // Tests whether the task id is in GameState.taskIds, and the next branch tests the
            // opposite; both follow the battle-result pass/fail pattern.
            if (TextUtil.contains(GameState.taskIds, TextUtil.parseInt(args[pos + 1]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u65e0\u4efb\u52a1")) {
            if (!TextUtil.contains(GameState.taskIds, TextUtil.parseInt(args[pos + 1]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u5df2\u53d1\u751f\u4e8b\u4ef6")) {
            int eventId = TextUtil.parseInt(args[pos + 1]);
            // Tests the done flags in eventFlags, which the flag commands and update write; the
            // next branch is the negation.
            if (TextUtil.contains(GameState.eventFlags, eventId)) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u672a\u53d1\u751f\u4e8b\u4ef6")) {
            int eventId = TextUtil.parseInt(args[pos + 1]);
            if (!TextUtil.contains(GameState.eventFlags, eventId)) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u6709\u9053\u5177")) {
            // Passes when the item count is above 0; the following branch passes when the count is
            // 0 or less.
            if (GameState.countItem(TextUtil.parseInt(args[pos + 1])) > 0) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u65e0\u9053\u5177")) {
            if (GameState.countItem(TextUtil.parseInt(args[pos + 1])) <= 0) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u6709\u6280\u80fd")) {
            int partyIndex = TextUtil.parseInt(args[pos + 1]);
            int skillId = TextUtil.parseInt(args[pos + 2]);
            // partyIndex is 1-based, so 1 checks partyRoles[0]. The optional trailing command
            // starts at pos+3 because this condition takes two arguments.
            boolean hasSkill = GameState.indexOfSkill(GameState.partyRoles[partyIndex - 1].skillBooks, skillId) >= 0;

            if (hasSkill) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 3 < args.length) {
                  this.executeCommand(args, pos + 3);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u65e0\u6280\u80fd")) {
            int partyIndex = TextUtil.parseInt(args[pos + 1]);
            int skillId = TextUtil.parseInt(args[pos + 2]);
            if (GameState.indexOfSkill(GameState.partyRoles[partyIndex - 1].skillBooks, skillId) < 0) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 3 < args.length) {
                  this.executeCommand(args, pos + 3);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u6263\u9664\u9053\u5177")) {
            // The count cell is optional; one item or material is removed when it is absent.
            if (pos + 2 <= args.length - 1) {
               GameState.removeItem(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]));
            } else {
               GameState.removeItem(TextUtil.parseInt(args[pos + 1]), 1);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6263\u9664\u6750\u6599")) {
            if (pos + 2 <= args.length - 1) {
               GameState.removeMaterial(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]));
            } else {
               GameState.removeMaterial(TextUtil.parseInt(args[pos + 1]), 1);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u7ed3\u675f\u811a\u672c")) {
            // Stops the script at once without setting the event's done flag.
            this.endEvent();
         } else if (args[pos].startsWith("\u6e38\u620f\u7ed3\u5c40")) {
            GameCanvas.instance.world.storyIndex = TextUtil.parseByte(args[pos + 1]);
            if (args[pos].equals("\u6e38\u620f\u7ed3\u5c402")) {
               GameCanvas.instance.world.menuChoice = 2;
               this.endEvent();
               GameState.setFlag(TextUtil.parseInt(args[pos + 2]));
            } else {
               GameCanvas.instance.world.menuChoice = 1;
            }

            GameCanvas.instance.world.state = 3;
            GameCanvas.instance.world.loadStory();
         } else if (args[pos].equals("\u573a\u666f\u6296\u52a8")) {
            GameCanvas.instance.world.shaking = true;
            this.finishStep(0);
         } else if (args[pos].equals("\u573a\u666f\u6296\u52a8\u505c")) {
            GameCanvas.instance.world.shaking = false;
            this.finishStep(0);
         } else if (args[pos].equals("\u52a0\u5165\u961f\u4f0d")) {
            // If the role is already in the world, it is reloaded from team.bin and added to the
            // party; roles 2 and 3 also get their assets and full HP and MP (stats[3] and
            // stats[5]). Otherwise a new role is created from the same data, added to the sprite
            // list, and refilled whatever its id.
            int roleId = TextUtil.parseInt(args[pos + 1]);
            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               String teamData = TextUtil.readText("/bin/team.bin");
               GameState.loadRole(role, teamData);
               GameState.addPartyMember(role, teamData);
               role.recalcStats();
               if (role.roleId == 2 || role.roleId == 3) {
                  GameState.loadRoleAssets(role, TextUtil.extractSection(teamData, "role" + role.roleId + ":", "role" + role.roleId + "end"));
                  role.stats[3] = role.getMaxHp();
                  role.stats[5] = role.getMaxMp();
               }
            } else {
               String teamData = TextUtil.readText("/bin/team.bin");
               Role created;
               GameState.addPartyMember(created = GameState.createRole(roleId, teamData), teamData);
               GameCanvas.instance.world.sprites.addObject(created);
               if (created.roleId == 2 || created.roleId == 3) {
                  GameState.loadRoleAssets(created, TextUtil.extractSection(teamData, "role" + created.roleId + ":", "role" + created.roleId + "end"));
               }

               created.stats[3] = created.getMaxHp();
               created.stats[5] = created.getMaxMp();
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u79bb\u5f00\u961f\u4f0d")) {
            GameState.removePartyMember(TextUtil.parseInt(args[pos + 1]));
            GameCanvas.instance.world.resetNpcs();
            this.finishStep(0);
         } else if (args[pos].equals("\u4e70\u9053\u5177")) {
            // The shop and upgrade commands open a panel keyed by their own command word and leave
            // the row pending; the selling variants pass 0 instead of a list argument.
            GameCanvas.instance.world.openShopPanel("\u4e70\u9053\u5177", TextUtil.parseInt(args[pos + 1]));
         } else if (args[pos].equals("\u5356\u9053\u5177")) {
            GameCanvas.instance.world.openShopPanel("\u5356\u9053\u5177", 0);
         } else if (args[pos].equals("\u4e70\u88c5\u5907")) {
            GameCanvas.instance.world.openShopPanel("\u4e70\u88c5\u5907", TextUtil.parseInt(args[pos + 1]));
            // menuChoice is set to -1 only for the equipment-buying shop.
            GameCanvas.instance.world.menuChoice = -1;
         } else if (args[pos].equals("\u5356\u88c5\u5907")) {
            GameCanvas.instance.world.openShopPanel("\u5356\u88c5\u5907", 0);
         } else if (args[pos].equals("\u5347\u7ea7\u88c5\u5907")) {
            GameCanvas.instance.world.openCraftPanel("\u5347\u7ea7\u88c5\u5907", TextUtil.parseInt(args[pos + 1]));
         } else if (args[pos].equals("\u6539\u53d8\u5c5e\u6027")) {
            int roleId = TextUtil.parseInt(args[pos + 1]);
            int statIndex = TextUtil.parseInt(args[pos + 2]);
            int delta = TextUtil.parseInt(args[pos + 3]);
            Role role;
            // statIndex is checked against the array length before the change, and the role's save
            // copy is refreshed afterwards. Example: stats[3] = 40 with delta -15 becomes 25.
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null && statIndex < role.stats.length) {
               role.stats[statIndex] += delta;
               GameState.syncRoleSaves(new Role[]{role});
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u79fb\u9664NPC")) {
            short roleId = TextUtil.parseShort(args[pos + 1]);
            Role role;
            // After the role is removed, the sprite list is compacted and re-sorted.
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               GameCanvas.instance.world.sprites.removeObject(role);
               GameCanvas.instance.world.sprites.compact();
               GameCanvas.instance.world.sprites.sortObjects();
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6539\u590d\u6d3b\u70b9")) {
            GameState.liveBackScene = TextUtil.parseShort(args[pos + 1]);
            GameState.liveBackPos = TextUtil.parseByte(args[pos + 2]);
            this.finishStep(0);
         } else if (args[pos].equals("\u9053\u5177\u6570\u91cf")) {
            short itemId = TextUtil.parseShort(args[pos + 1]);
            String compare = args[pos + 2];
            int amount = TextUtil.parseInt(args[pos + 3]);
            // The third cell picks the comparison: the first word tests count > amount and the
            // second tests count < amount. Any other word advances with conditionState unchanged,
            // so branchState stays as it was. Example: a count of 3 against an amount of 3 fails
            // both tests.
            if (compare.equals("\u5927\u4e8e")) {
               if (GameState.countItem(itemId) > amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 4 < args.length) {
                     this.executeCommand(args, pos + 4);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            } else if (compare.equals("\u5c0f\u4e8e")) {
               if (GameState.countItem(itemId) < amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 4 < args.length) {
                     this.executeCommand(args, pos + 4);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6750\u6599\u6570\u91cf")) {
            // Uses the same comparison scheme as the item count, applied to materials.
            short materialId = TextUtil.parseShort(args[pos + 1]);
            String compare = args[pos + 2];
            int amount = TextUtil.parseInt(args[pos + 3]);
            if (compare.equals("\u5927\u4e8e")) {
               if (GameState.countMaterial(materialId) > amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 4 < args.length) {
                     this.executeCommand(args, pos + 4);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            } else if (compare.equals("\u5c0f\u4e8e")) {
               if (GameState.countMaterial(materialId) < amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 4 < args.length) {
                     this.executeCommand(args, pos + 4);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u5224\u65ad\u5c5e\u6027")) {
            // Searches teamSaveData for entries with the role id. The first entry that passes runs
            // the rest of the row and ends the search; a failing entry sets conditionState to 2
            // and the search continues. Because a pass only turns 0 into 1, a pass after a failing
            // entry still ends with conditionState 2. If no entry has the id, conditionState stays
            // 0 and branchState keeps its earlier value. Example: stats 120 against limit 100 with
            // the greater word passes.
            int roleId = TextUtil.parseInt(args[pos + 1]);
            int statIndex = TextUtil.parseInt(args[pos + 2]);
            String compare = args[pos + 3];
            int limit = TextUtil.parseInt(args[pos + 4]);
            boolean handled;
            if (compare.equals("\u5927\u4e8e")) {
               handled = false;

               for(int i = 0; GameState.teamSaveData != null && i < GameState.teamSaveData.length; ++i) {
                  if (GameState.teamSaveData[i].roleId == roleId) {
                     if (GameState.teamSaveData[i].stats[statIndex] > limit) {
                        if (this.conditionState == 0) {
                           this.conditionState = 1;
                        }

                        if (pos + 5 < args.length) {
                           this.executeCommand(args, pos + 5);
                        } else {
                           this.finishStep(0);
                        }

                        handled = true;
                        break;
                     }

                     this.conditionState = 2;
                  }
               }

               if (!handled) {
                  this.finishStep(0);
               }
            } else if (compare.equals("\u5c0f\u4e8e")) {
               handled = false;

               for(int i = 0; GameState.teamSaveData != null && i < GameState.teamSaveData.length; ++i) {
                  if (GameState.teamSaveData[i].roleId == roleId) {
                     if (GameState.teamSaveData[i].stats[statIndex] < limit) {
                        if (this.conditionState == 0) {
                           this.conditionState = 1;
                        }

                        if (pos + 5 < args.length) {
                           this.executeCommand(args, pos + 5);
                        } else {
                           this.finishStep(0);
                        }

                        handled = true;
                        break;
                     }

                     this.conditionState = 2;
                  }
               }

               if (!handled) {
                  this.finishStep(0);
               }
            } else {
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u64ad\u653e\u52a8\u4f5c")) {
            // Restarts the role's animation at the given frame with playsLeft from the optional
            // fourth cell (default 0); the row is left pending.
            int roleId = TextUtil.parseInt(args[pos + 1]);
            int frame = TextUtil.parseInt(args[pos + 2]);
            int plays = 0;
            if (pos + 3 < args.length) {
               plays = TextUtil.parseInt(args[pos + 3]);
            }

            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               role.stopAnimation(0);
               role.animation.setFrame(frame);
               role.playsLeft = plays;
               role.playingSequence = true;
            }
         } else if (args[pos].equals("\u4f11\u606f")) {
            // Refills every party member's HP and MP, saves their copies, then sets a sleep timer
            // of 20 and the sleeping flag; the row stays pending.
            for(int i = 0; i < GameState.partyRoles.length; ++i) {
               GameState.partyRoles[i].stats[3] = GameState.partyRoles[i].getMaxHp();
               GameState.partyRoles[i].stats[5] = GameState.partyRoles[i].getMaxMp();
            }

            GameState.syncRoleSaves(GameState.partyRoles);
            GameCanvas.instance.world.sleepTimer = 20;
            GameCanvas.instance.world.sleeping = true;
         } else if (args[pos].equals("\u8f7d\u5165\u4eba\u7269")) {
            // Places a role at x and y facing the fourth cell, reusing a role already in the world
            // or creating a new one. Roles 1 to 3 that already exist are reloaded from GameState
            // first. A leader flag of 1 marks the role as leader; any other value leaves isLeader
            // as it was.
            int roleId = TextUtil.parseInt(args[pos + 1]);
            int x = TextUtil.parseInt(args[pos + 2]);
            int y = TextUtil.parseInt(args[pos + 3]);
            int facing = TextUtil.parseInt(args[pos + 4]);
            byte leaderFlag = 0;
            if (pos + 5 < args.length) {
               leaderFlag = TextUtil.parseByte(args[pos + 5]);
            }

            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               if (roleId == 1 || roleId == 2 || roleId == 3) {
                  GameState.loadRole(role, null);
               }

               role.x = (short)x;
               role.y = (short)y;
               role.setDirection(facing);
               role.recalcStats();
               if (leaderFlag == 1) {
                  role.isLeader = true;
               }
            } else {
               Role created;
               (created = GameState.createRole(roleId, null)).x = (short)x;
               created.y = (short)y;
               created.setDirection(facing);
               created.recalcStats();
               if (leaderFlag == 1) {
                  created.isLeader = true;
               }

               GameCanvas.instance.world.sprites.addObject(created);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6709\u88c5\u5907")) {
            // Takes three arguments for hasEquipment, so the optional trailing command starts at
            // pos+4; the next branch is the negation.
            if (GameState.hasEquipment(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]), TextUtil.parseByte(args[pos + 3]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 4 < args.length) {
                  this.executeCommand(args, pos + 4);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u65e0\u88c5\u5907")) {
            if (!GameState.hasEquipment(TextUtil.parseInt(args[pos + 1]), TextUtil.parseInt(args[pos + 2]), TextUtil.parseByte(args[pos + 3]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 4 < args.length) {
                  this.executeCommand(args, pos + 4);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u5fc5\u8d25\u6218\u6597")) {
            // Like storyBattle, mustLose is not cleared anywhere in this class.
            this.mustLose = true;
            GameCanvas.instance.world.startBattleFromArgs(args, pos + 1);
         } else if (args[pos].equals("\u91d1\u94b1\u6570\u91cf")) {
            // Uses the same greater/less scheme as the item count, applied to GameState.money,
            // with the trailing command at pos+3.
            String compare = args[pos + 1];
            int amount = TextUtil.parseInt(args[pos + 2]);
            if (compare.equals("\u5927\u4e8e")) {
               if (GameState.money > amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 3 < args.length) {
                     this.executeCommand(args, pos + 3);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            } else if (compare.equals("\u5c0f\u4e8e")) {
               if (GameState.money < amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 3 < args.length) {
                     this.executeCommand(args, pos + 3);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u5e73\u79fb")) {
            short roleId = TextUtil.parseShort(args[pos + 1]);
            byte direction = TextUtil.parseByte(args[pos + 2]);
            Role role;
            if ((role = GameCanvas.instance.world.findRole(roleId)) != null) {
               // Direction 0 adds to y, 1 subtracts from y, 2 subtracts from x and 3 adds to x;
               // any other value moves nothing but still advances. Example: direction 2 with 16
               // moves a role at x=100 to x=84.
               switch(direction) {
               case 0:
                  role.y += TextUtil.parseInt(args[pos + 3]);
                  break;
               case 1:
                  role.y -= TextUtil.parseInt(args[pos + 3]);
                  break;
               case 2:
                  role.x -= TextUtil.parseInt(args[pos + 3]);
                  break;
               case 3:
                  role.x += TextUtil.parseInt(args[pos + 3]);
               }
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u8fde\u7eed\u6267\u884c")) {
            // finishStep(0) runs first so that its decrement of repeatLeft does not eat into the
            // new run. With N = 3, the next row lowers repeatCount to 2 as it begins, so a
            // finishStep(1) there advances. The row after that lowers it to 1 and also advances.
            // The third lowers it to 0 and waits.
            this.finishStep(0);
            this.repeatCount = TextUtil.parseShort(args[pos + 1]);
            this.repeatLeft = this.repeatCount;
         } else if (args[pos].equals("\u6539\u53d8\u91d1\u94b1")) {
            int delta = TextUtil.parseInt(args[pos + 1]);
            // The total is clamped at 0. Example: money 50 with delta -80 gives -30, which is
            // stored as 0.
            if ((GameState.money += delta) < 0) {
               GameState.money = 0;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u64ad\u653e\u80cc\u666f\u97f3\u4e50") || args[pos].equals("\u5207\u6362\u97f3\u4e50")) {
            this.finishStep(0);
         } else if (args[pos].equals("\u4eba\u53d8\u98de")) {
            // With x, y and facing cells, the leader takes off at that point; otherwise it takes
            // off at its current position and facing. Nothing happens unless the leader is
            // flyable, but the row advances either way.
            if (pos + 3 < args.length) {
               short x = TextUtil.parseShort(args[pos + 1]);
               short y = TextUtil.parseShort(args[pos + 2]);
               byte facing = TextUtil.parseByte(args[pos + 3]);
               if (GameState.partyRoles[0].flyable) {
                  GameState.partyRoles[0].stopped = true;
                  GameState.partyRoles[0].takeOff(x, y, facing);
               }
            } else if (GameState.partyRoles[0].flyable) {
               GameState.partyRoles[0].stopped = true;
               GameState.partyRoles[0].takeOff(GameState.partyRoles[0].x, GameState.partyRoles[0].y, GameState.partyRoles[0].direction);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u98de\u53d8\u4eba")) {
            // Mirrors the take-off command: the leader lands at the given point or where it
            // stands, and only if flyable.
            if (pos + 3 < args.length) {
               short x = TextUtil.parseShort(args[pos + 1]);
               short y = TextUtil.parseShort(args[pos + 2]);
               byte facing = TextUtil.parseByte(args[pos + 3]);
               if (GameState.partyRoles[0].flyable) {
                  GameState.partyRoles[0].land(x, y, facing);
               }
            } else if (GameState.partyRoles[0].flyable) {
               GameState.partyRoles[0].land(GameState.partyRoles[0].x, GameState.partyRoles[0].y, GameState.partyRoles[0].direction);
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u5207\u6362\u7126\u70b9")) {
            byte mode;
            // Mode 0 fixes the view at a point and mode 1 follows a role; both leave the row
            // pending. An unknown target role advances the row, and any other mode leaves it
            // pending with nothing changed.
            if ((mode = TextUtil.parseByte(args[pos + 1])) == 0) {
               GameCanvas.instance.world.startX = TextUtil.parseShort(args[pos + 2]);
               GameCanvas.instance.world.startY = TextUtil.parseShort(args[pos + 3]);
               GameCanvas.instance.world.positionMode = 0;
               GameCanvas.instance.world.canMove = false;
               GameCanvas.instance.world.positionSet = true;
            } else if (mode == 1) {
               short targetId = TextUtil.parseShort(args[pos + 2]);
               GameCanvas.instance.world.focusSprite = GameCanvas.instance.world.findRole(targetId);
               if (GameCanvas.instance.world.focusSprite != null) {
                  GameCanvas.instance.world.positionMode = 1;
                  GameCanvas.instance.world.canMove = false;
                  GameCanvas.instance.world.positionSet = true;
               } else {
                  this.finishStep(0);
               }
            }
         } else if (args[pos].equals("\u6062\u590d\u7126\u70b9")) {
            // Clears positionSet but leaves canMove false and the row pending.
            GameCanvas.instance.world.canMove = false;
            GameCanvas.instance.world.positionSet = false;
         } else if (args[pos].equals("\u663e\u793a\u8868\u60c5")) {
            // Uses row emotion-1 of emotionTexts, where cell 0 is the animation path and cell 1
            // the frame. Floating items already attached to the same role get showBubble set
            // before the new bubble is added. The step is skipped when emotionTexts, the role or
            // the overlay is missing, but the row advances regardless.
            if (GameState.emotionTexts != null) {
               short roleId = (short)TextUtil.parseInt(args[pos + 1]);
               byte emotion = (byte)TextUtil.parseInt(args[pos + 2]);
               Role role;
               if ((role = GameCanvas.instance.world.findRole(roleId)) != null && GameCanvas.instance.world.overlay != null) {
                  String animPath = GameState.emotionTexts[emotion - 1][0];
                  short frame = (short)TextUtil.parseInt(GameState.emotionTexts[emotion - 1][1]);
                  AnimatedSprite bubble;
                  (bubble = new AnimatedSprite()).loadSetWithIndex(animPath, 1);
                  bubble.setFrame(frame);
                  FloatingItem item = new FloatingItem(role, bubble);

                  for(int i = 0; GameCanvas.instance.world.overlay.items != null && i < GameCanvas.instance.world.overlay.items.length; ++i) {
                     if (((FloatingItem)GameCanvas.instance.world.overlay.items[i]).parent == role) {
                        ((FloatingItem)GameCanvas.instance.world.overlay.items[i]).showBubble = true;
                     }
                  }

                  GameCanvas.instance.world.overlay.add(item);
               }
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u5f00\u542f\u5f3a\u602a")) {
            // With two cells, the whole inclusive range is added; for example, 10 and 12 add 10,
            // 11 and 12. Ids already present are not duplicated, and a single cell adds one id.
            if (pos + 2 < args.length) {
               short first = TextUtil.parseShort(args[pos + 1]);
               short last = TextUtil.parseShort(args[pos + 2]);

               for(int id = first; id <= last; ++id) {
                  if (!TextUtil.contains(GameState.strongMonsterIds, id)) {
                     GameState.strongMonsterIds = TextUtil.append(GameState.strongMonsterIds, id);
                  }
               }
            } else if (!TextUtil.contains(GameState.strongMonsterIds, TextUtil.parseInt(args[pos + 1]))) {
               GameState.strongMonsterIds = TextUtil.append(GameState.strongMonsterIds, TextUtil.parseInt(args[pos + 1]));
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u5173\u95ed\u5f3a\u602a")) {
            // Mirrors the enable command, removing each id in the range or the single id that is
            // present.
            if (pos + 2 < args.length) {
               short first = TextUtil.parseShort(args[pos + 1]);
               short last = TextUtil.parseShort(args[pos + 2]);

               for(int id = first; id <= last; ++id) {
                  if (TextUtil.contains(GameState.strongMonsterIds, id)) {
                     GameState.strongMonsterIds = TextUtil.removeValue(GameState.strongMonsterIds, id);
                  }
               }
            } else if (TextUtil.contains(GameState.strongMonsterIds, TextUtil.parseInt(args[pos + 1]))) {
               GameState.strongMonsterIds = TextUtil.removeValue(GameState.strongMonsterIds, TextUtil.parseInt(args[pos + 1]));
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6682\u505c")) {
            // The cast to short wraps large values: 40000 becomes -25536, which counts as no pause
            // and advances at once.
            this.waitDuration = (short)TextUtil.parseInt(args[pos + 1]);
            if (this.waitDuration > 0) {
               this.waitStart = System.currentTimeMillis();
               this.waiting = true;
            } else {
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
            // Writes record 0 and shows one of two fixed messages depending on whether the write
            // succeeded; the row advances either way.
            GameCanvas.instance.showDialog(GameState.writeRecord(0) ? "\u5b58\u50a8\u5b8c\u6210\uff0c\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01" : "\u5b58\u50a8\u5931\u8d25\uff0c\u539f\u8bb0\u5f55\u4fdd\u6301\u4e0d\u53d8", (byte)0, GameCanvas.instance.height / 2 - 2 * TextUtil.lineHeight, 4 * TextUtil.lineHeight + 10, 0);
            this.finishStep(0);
         } else if (args[pos].equals("\u663e\u793a\u7ae0\u8282")) {
            int chapter = TextUtil.parseInt(args[pos + 1]);
            // Shows the chapter screen and leaves the row pending.
            GameCanvas.instance.world.showChapter((byte)chapter);
         } else if (args[pos].equals("\u5305\u88f9\u5927\u5c0f")) {
            String compare = args[pos + 1];
            int amount = TextUtil.parseInt(args[pos + 2]);
            if (compare.equals("\u5927\u4e8e")) {
               // Free bag space is capacity minus stored equipment. Example: a capacity of 30
               // holding 27 leaves 3, which passes the greater test only for amounts below 3.
               if (GameState.equipBagCapacity - GameState.countBagEquipment() > amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 3 < args.length) {
                     this.executeCommand(args, pos + 3);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            } else if (compare.equals("\u5c0f\u4e8e")) {
               if (GameState.equipBagCapacity - GameState.countBagEquipment() < amount) {
                  if (this.conditionState == 0) {
                     this.conditionState = 1;
                  }

                  if (pos + 3 < args.length) {
                     this.executeCommand(args, pos + 3);
                  } else {
                     this.finishStep(0);
                  }
                  return;
               }

               this.conditionState = 2;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u672a\u53d1\u9001")) {
            int itemId = TextUtil.parseInt(args[pos + 1]);
            // Tests the item id against ShopScreen.ownedIds; the next branch is the negation.
            if (!TextUtil.contains(ShopScreen.ownedIds, itemId)) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u5df2\u53d1\u9001")) {
            int itemId = TextUtil.parseInt(args[pos + 1]);
            if (TextUtil.contains(ShopScreen.ownedIds, itemId)) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 2 < args.length) {
                  this.executeCommand(args, pos + 2);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u53d1\u9001")) {
            // Every remaining cell becomes an item id handed to the shop menu, and a payment
            // prompt is shown; the row stays pending.
            short[] itemIds = new short[args.length - (pos + 1)];

            for(int i = 0; i < itemIds.length; ++i) {
               itemIds[i] = TextUtil.parseShort(args[i + pos + 1]);
            }

            MapScreen.showPayment(ShopScreen.itemTypeTable[22][0], "\u662f\u5426\u8d2d\u4e70\uff1f");
            GameCanvas.instance.world.shopMenu.itemIds = itemIds;
         } else if (args[pos].equals("\u6267\u884c\u81ea\u52a8\u4e8b\u4ef6")) {
            // Loads autoEvents on first use, then indexes it with the 1-based pendingAutoEvent, so
            // a value of 1 reads autoEvents[0]. If that event's focus[0] names another scene, the
            // script ends and that scene loads at entry 0; otherwise the row just advances.
            GameState.pendingAutoEvent = TextUtil.parseByte(args[pos + 1]);
            if (autoEvents == null) {
               loadAutoEvents();
            }

            byte targetScene;
            if ((targetScene = autoEvents[GameState.pendingAutoEvent - 1].focus[0]) != GameState.currentSceneId) {
               this.endEvent();
               changeScene(targetScene, (byte)0);
            } else {
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u83b7\u53d6\u795e\u5668")) {
            // Every remaining cell is an artifact id, and each owned artifact whose id is listed
            // is marked as equipped.
            byte[] ids = new byte[args.length - (pos + 1)];

            for(int i = 0; i < ids.length; ++i) {
               ids[i] = TextUtil.parseByte(args[i + pos + 1]);
            }

            if (GameState.artifacts != null) {
               byte count = (byte)GameState.artifacts.length;

               for(int i = 0; i < count; ++i) {
                  if (GameState.artifacts[i] != null && TextUtil.contains(ids, GameState.artifacts[i].artifactId)) {
                     GameState.artifacts[i].equipped = true;
                  }
               }
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6263\u9664\u795e\u5668")) {
            // Listed artifacts are unequipped and also have their level reset to 0.
            byte[] ids = new byte[args.length - (pos + 1)];

            for(int i = 0; i < ids.length; ++i) {
               ids[i] = TextUtil.parseByte(args[i + pos + 1]);
            }

            if (GameState.artifacts != null) {
               byte count = (byte)GameState.artifacts.length;

               for(int i = 0; i < count; ++i) {
                  if (GameState.artifacts[i] != null && TextUtil.contains(ids, GameState.artifacts[i].artifactId)) {
                     GameState.artifacts[i].equipped = false;
                     GameState.artifacts[i].level = 0;
                  }
               }
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6709\u9644\u795e\u5668")) {
            // Takes two arguments, so the optional trailing command starts at pos+3; the next
            // branch is the negation.
            if (GameState.hasArtifactInSlot((short)TextUtil.parseInt(args[pos + 1]), (byte)TextUtil.parseInt(args[pos + 2]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 3 < args.length) {
                  this.executeCommand(args, pos + 3);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u65e0\u9644\u795e\u5668")) {
            if (!GameState.hasArtifactInSlot((short)TextUtil.parseInt(args[pos + 1]), (byte)TextUtil.parseInt(args[pos + 2]))) {
               if (this.conditionState == 0) {
                  this.conditionState = 1;
               }

               if (pos + 3 < args.length) {
                  this.executeCommand(args, pos + 3);
               } else {
                  this.finishStep(0);
               }
            } else {
               this.conditionState = 2;
               this.finishStep(0);
            }
         } else if (args[pos].equals("\u6539\u540d")) {
            // teamNotes rows hold the id as text followed by a name. A role with no row gets a new
            // row built from the two cells, and an existing row has its name replaced. The entry
            // in roleNames and, for id 1, the leader's name are updated as well.
            short roleId = TextUtil.parseShort(args[pos + 1]);
            String newName = args[pos + 2];
            boolean found = false;
            short row = 0;
            if (GameState.teamNotes != null) {
               for(int i = 0; i < GameState.teamNotes.length; ++i) {
                  if (GameState.teamNotes[i] != null && TextUtil.parseShort(GameState.teamNotes[i][0]) == roleId) {
                     found = true;
                     row = (short)i;
                     break;
                  }
               }
            }

            if (!found) {
               GameState.teamNotes = DrawUtil.appendRow(GameState.teamNotes, new String[]{args[pos + 1], args[pos + 2]});
            } else if (GameState.teamNotes != null && GameState.teamNotes[row] != null) {
               GameState.teamNotes[row][1] = newName;
            }

            short modelIndex;
            if ((modelIndex = GameState.indexOfRoleId(roleId)) >= 0) {
               GameState.roleNames[modelIndex] = newName;
            }

            if (roleId == 1) {
               GameState.partyRoles[0].name = newName;
            }

            this.finishStep(0);
         } else if (args[pos].equals("\u6362\u5730\u56fe")) {
            String mapName = args[pos + 1];
            // Loads the named map from /map/ with tiles from /map/pictures, then advances.
            GameCanvas.instance.world.tileMap.load("/map/" + mapName, "/map/pictures");
            this.finishStep(0);
         } else if (args[pos].equals("\u64ad\u653e\u52a8\u753b")) {
            // animLoops defaults to 1, and the row is left pending once the animation is placed.
            String animPath = args[pos + 1];
            int x = TextUtil.parseInt(args[pos + 2]);
            int y = TextUtil.parseInt(args[pos + 3]);
            GameCanvas.instance.world.animLoops = 1;
            if (pos + 4 < args.length) {
               GameCanvas.instance.world.animLoops = TextUtil.parseByte(args[pos + 4]);
            }

            GameCanvas.instance.world.animation = new AnimatedSprite();
            GameCanvas.instance.world.animation.loadSetWithIndex(animPath, 1);
            GameCanvas.instance.world.animation.setPosition(x, y);
         } else if (args[pos].equals("\u9ed1\u5c4f")) {
            // textDuration keeps its previous value when no third cell is given; the row stays
            // pending.
            GameCanvas.instance.world.textMessage = args[pos + 1];
            GameCanvas.instance.world.textStart = System.currentTimeMillis();
            if (pos + 2 < args.length) {
               GameCanvas.instance.world.textDuration = TextUtil.parseLong(args[pos + 2]);
            }

            GameCanvas.instance.world.showingText = true;
         } else {
            // Unknown command words are ignored and the row advances.
            this.finishStep(0);
         }
      }
   }

   // 0 advances one line; 1 advances only during a repeat run; 2 and up count the repeat run down first
   public final void finishStep(int mode) {
      if (mode == 0) {
         ++this.lineIndex;
         if (this.repeatLeft > 0) {
            --this.repeatLeft;
         }
      } else if (mode == 1) {
         // Mode 1 leaves the row pending unless repeatCount is still above zero.
         if (this.repeatCount > 0) {
            ++this.lineIndex;
         }
      } else if (mode >= 2) {
         if (this.repeatLeft > 0) {
            --this.repeatLeft;
         }

         if (this.repeatLeft == 0) {
            ++this.lineIndex;
         }
      }

      // A row that evaluated no condition leaves conditionState at 0, so branchState keeps its
      // earlier value; the state is then cleared for the next row.
      if (this.conditionState == 1) {
         this.branchState = true;
      } else if (this.conditionState == 2) {
         this.branchState = false;
      }

      this.conditionState = 0;
   }

   /**
    * Reads autoEvent.bin into the shared autoEvents array using the same eventN sections as
    * loadEvents, but passes "=" to parseRows and applies no area or phase filter. Every entry is
    * automatic and non-looping and keeps its focus bytes, whose first byte the auto-event command
    * reads as a scene id. autoEvents stays null if the file is missing or lists no events.
    */
   public static void loadAutoEvents() {
      autoEvents = null;
      String text;
      if ((text = TextUtil.readText("/bin/autoEvent.bin")) != null) {
         Vector list = new Vector();
         short amount = TextUtil.getShort(text, "eventAmount");

         for(int n = 0; n < amount; ++n) {
            // Unlike loadEvents, a missing section is not skipped here; the null block goes
            // straight to the field readers.
            String block = TextUtil.extractSection(text, "event" + (n + 1) + ":", "event" + (n + 1) + "End");
            short id = TextUtil.getShort(block, "id");
            String name = TextUtil.getString(block, "name");
            boolean enable = TextUtil.getBool(block, "enable");
            String[][] script = TextUtil.parseRows(block, "script:", "scriptEnd", "=");
            byte[] focus = TextUtil.getByteArray(block, "focus");
            ScriptTask task;
            (task = new ScriptTask()).id = id;
            task.name = name;
            task.area = null;
            task.auto = true;
            task.loop = false;
            task.enabled = enable;
            task.scripts = script;
            task.focus = focus;
            list.addElement(task);
         }

         if (list.size() > 0) {
            autoEvents = new ScriptTask[list.size()];
            list.copyInto(autoEvents);
         }

      }
   }

   /**
    * Switches to the given scene with entry index entry. It frees the leader from blocked, holdPos
    * and stopped, turns off autoMove, then either plays transition 1 when a popup is open or
    * starts loading directly. fadeOut and encounterPending are cleared afterwards in both cases.
    */
   private static void changeScene(byte scene, byte entry) {
      MapScreen.selectedIndex = entry;
      GameState.currentSceneId = scene;
      GameState.partyRoles[0].blocked = false;
      GameState.partyRoles[0].holdPos = false;
      GameState.partyRoles[0].stopped = false;
      MapScreen.autoMove = false;
      if (GameCanvas.instance.world.popup != null) {
         GameCanvas.instance.world.playTransition((byte)1);
      } else {
         GameCanvas.instance.world.startLoading();
      }

      GameCanvas.instance.world.fadeOut = false;
      GameCanvas.instance.world.encounterPending = false;
   }
}
