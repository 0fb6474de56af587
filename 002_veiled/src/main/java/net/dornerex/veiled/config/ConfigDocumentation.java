/*
 * Generates a Markdown reference of every catalogued game setting, pairing each with its value in
 * the standard configuration, and writes it to a file. settings() derives one row per catalog
 * entry, markdown() appends those rows under a fixed header, and main writes the text out.
 */
package net.dornerex.veiled.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public record ConfigDocumentation(String settingId,String translationKey,String descriptionKey,String scope,String defaultValue){
 public static List<ConfigDocumentation> settings(){
  var defaults=GameConfigs.standard();
  return GameSettingCatalog.all().stream().map(setting->{
   // Splits camelCase at each lowercase-or-digit to uppercase boundary and lowercases with
   // Locale.ROOT, so "voterTurnStepTicks" becomes "setting.veiled.voter_turn_step_ticks" whatever
   // the default locale is.
   String key="setting.veiled."+setting.id().replaceAll("([a-z0-9])([A-Z])","$1_$2").toLowerCase(Locale.ROOT);
   return new ConfigDocumentation(setting.id(),key,key+".tooltip",setting.ownerRoleId().map(id->"role "+id).orElse("match"),setting.inputValue(setting.configuredValue(defaults)));
  }).toList();
 }
 public static String markdown(){
  var text=new StringBuilder("# Settings reference\n\nGenerated from `GameSettingCatalog` and `GameConfigs.standard()`. Regenerate with `bash gradlew generateConfigDocumentation`.\n\nMap game defaults and waiting-room overrides support these identifiers. Waiting-room overrides take precedence. Durations accept `t`, `s`, or `m`. Tooltip keys are optional translations.\n\n| Setting | Default | Scope | Label key |\n| --- | --- | --- | --- |\n");
  for(var setting:settings())text.append("| `").append(setting.settingId()).append("` | `").append(setting.defaultValue()).append("` | ").append(setting.scope()).append(" | `").append(setting.translationKey()).append("` |\n");
  return text.toString();
 }
 /**
  * Expects the output path as the first argument and overwrites any existing file there.
  */
 public static void main(String[] args) throws IOException{Files.writeString(Path.of(args[0]),markdown());}
}
